/*
 * Checks two device-settings paths. With the network location provider disabled before monitoring
 * starts, a local settings-check broadcast must arrive once 31 simulated seconds have passed. With
 * airplane mode then turned on, a row uploaded afterwards must carry an AM event marked on.
 */
package com.ixnoria.context.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.context.internal.UserStayBroadcaster;
import com.ixnoria.stub.ContextServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsCheckTest {
    @Test
    public void networkLocationOffIsBroadcastAndAirplaneModeGoesIntoTheNextRow() throws Exception {
        CoreServiceManager manager = StubHost.signedIn();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The broadcast collector is registered before monitoring starts, so a check sent early in
        // the run is still caught.
        List<Intent> checks = StubHost.localBroadcasts(UserStayBroadcaster.ACTION_SETTINGS_CHECK);
        List<Location> fixes = StubHost.locationCallbacks(manager);
        manager.startMonitoringFromApi();
        StubHost.startedService();
        StubHost.advance(31000);
        StubHost.waitFor("settings check", () -> !checks.isEmpty());

        // The global setting is written before the broadcast, so anything that reads
        // AIRPLANE_MODE_ON when the change arrives sees 1.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        List<JSONObject> uploadedRows = StubHost.recordAndUpload(manager, fixes, 37.5, 127.0);
        boolean airplaneEvent = false;
        for (JSONObject row : uploadedRows) {
            // Matches AM, a number, then on anywhere in the event text; a single matching row is
            // enough.
            airplaneEvent |= row.optString("event").matches(".*AM,\\d+,on.*");
        }
        assertTrue(airplaneEvent);
    }
}

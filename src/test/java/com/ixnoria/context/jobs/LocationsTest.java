/*
 * Drives a signed-in, monitoring SDK through simulated GPS fixes. It checks that each fix reaches
 * the app's location callback and is also stored as a row. After stopLocationUpdates, fixes must
 * still become rows but must no longer reach the app. It also checks that the tracking and
 * Wi-Fi-only setters update the shared Config and MonitorFlags values and the stored preference.
 */
package com.ixnoria.context.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.core.Config;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.context.core.MonitorFlags;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    @Test
    public void fixesReachTheAppAndBecomeRowsUntilUpdatesStop() throws Exception {
        CoreServiceManager manager = StubHost.signedIn();
        final List<Location> received = StubHost.locationCallbacks(manager);
        manager.startMonitoringFromApi();
        StubHost.startedService();
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);

        shadowOf(locations).simulateLocation(StubHost.fix(LocationManager.GPS_PROVIDER, 37.5, 127.0, 0));
        StubHost.waitFor("first callback", () -> received.size() == 1);
        // Moves the simulated clock 1100 ms, so the second fix carries a time more than a second
        // after the first.
        StubHost.advance(1100);
        shadowOf(locations).simulateLocation(StubHost.fix(LocationManager.GPS_PROVIDER, 37.5001, 127.0, 0));
        StubHost.waitFor("two callbacks", () -> received.size() == 2);
        StubHost.waitFor("two rows", () -> StubHost.rows() == 2);
        assertEquals(37.5001, manager.getLastLocation().getLatitude(), 1e-9);

        // Stopping location updates cuts off only the app's callback. The third fix below must
        // still become a row (count 3), while the received list stays at 2.
        manager.stopLocationUpdates();
        StubHost.advance(1100);
        shadowOf(locations).simulateLocation(StubHost.fix(LocationManager.GPS_PROVIDER, 37.5002, 127.0, 0));
        StubHost.waitFor("third row", () -> StubHost.rows() == 3);
        assertEquals(2, received.size());

        // Turning tracking on is expected to set a 100 ms sample delay and switch fast mode on.
        manager.setLocationTracking(true);
        assertEquals(100, Config.sampleDelayMs);
        assertTrue(Config.fastMode);
        // The Wi-Fi-only setting is checked both in the in-memory flag and in the default shared
        // preferences under upload_rawdata_wifi_only. The lookup's default of false makes the
        // assertion fail if that key was never written.
        manager.setUploadOnlyOnWifi(true);
        assertTrue(MonitorFlags.uploadRawDataOnlyOnWifi);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("upload_rawdata_wifi_only", false));
    }
}

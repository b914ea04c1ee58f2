/*
 * Follows the GPS state held in AcxCoreService. It starts ON. Three GPS fixes about 111 m apart
 * (0.001° of latitude each) move it to OFF2 and unregister the GPS listener. Two forced controller
 * runs with no new fixes bring it back to ON with the same gpsListener registered again.
 */
package com.ixnoria.context.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.core.SdkInfo.ClientState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsStateTest {
    @Test
    public void drivingTurnsGpsOffAndTheControllerTurnsItBackOnWhenDrivingStops() throws Exception {
        // Config.shortTaskMs is zeroed before the host and the service are created, so the value
        // is already in place when they start.
        Config.shortTaskMs = 0;
        StubHost.initialize();
        final AcxCoreService service = Robolectric.buildService(AcxCoreService.class).create().get();
        final LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        StubHost.waitFor("controller", () -> service.controller != null);
        assertEquals(ClientState.ON, AcxCoreService.getGpsState());

        for (int i = 0; i < 3; i++) {
            shadowOf(locations).simulateLocation(StubHost.fix(LocationManager.GPS_PROVIDER, 37.5 + 0.001 * i, 127.0, 20));
        }
        StubHost.waitFor("OFF2", () -> AcxCoreService.getGpsState() == ClientState.OFF2);
        // Reaching OFF2 means the GPS listener is actually removed from the LocationManager, not
        // only that the state is marked.
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // No fixes arrive between or after these two runs; the test then expects ON and the GPS
        // listener back.
        service.runControllerNow();
        service.runControllerNow();
        StubHost.waitFor("ON", () -> AcxCoreService.getGpsState() == ClientState.ON);
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER)
                .contains(service.gpsListener));
    }
}

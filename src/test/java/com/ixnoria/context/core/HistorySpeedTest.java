/*
 * Shows that network fixes with no speed can still switch GPS off. Eleven fixes, each 0.00036° of
 * latitude north of the last and two simulated seconds apart, must bring AcxCoreService to OFF2.
 * Each step waits until the manager has delivered the fix before moving the clock forward, so
 * every fix carries its own time.
 */
package com.ixnoria.context.core;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.location.LocationManager;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.core.SdkInfo.ClientState;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistorySpeedTest {
    @Test
    public void networkFixesWithoutSpeedAtDrivingPaceTurnGpsOff() throws Exception {
        CoreServiceManager manager = StubHost.initialize();
        List<Location> fixes = StubHost.locationCallbacks(manager);
        final AcxCoreService service = Robolectric.buildService(AcxCoreService.class).create().get();
        StubHost.waitFor("controller", () -> service.controller != null);
        assertEquals(ClientState.ON, AcxCoreService.getGpsState());

        // Network fixes report no speed, so it comes from the last eight: 40 m every 2 s is 20 m/s.
        for (int i = 0; i < 11; i++) {
            // before is read ahead of simulate, so the wait ends only when this fix has been
            // delivered.
            final int before = fixes.size();
            // 0.00036° of latitude is about 40 m, which with the 2000 ms step gives the 20 m/s in
            // the comment above.
            StubHost.simulate(StubHost.fix(LocationManager.NETWORK_PROVIDER, 37.5 + 0.00036 * i, 127.0, 0));
            StubHost.waitFor("fix " + i, () -> fixes.size() > before);
            StubHost.advance(2000);
        }
        StubHost.waitFor("OFF2", () -> AcxCoreService.getGpsState() == ClientState.OFF2);
    }
}

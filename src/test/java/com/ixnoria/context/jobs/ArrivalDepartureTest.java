/*
 * Checks potential-stay detection from end to end. Dwelling at one point gives an arrival both to
 * the registered callback and as an ACTION_ARRIVAL local broadcast. Moving 0.02° north (about 2.2
 * km) and dwelling there gives a departure in the same two ways. After stopPotentialStayDetection,
 * a further dwell must produce no callbacks at all.
 */
package com.ixnoria.context.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.location.Location;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.api.AcxLocationManager;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.context.internal.UserStayBroadcaster;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArrivalDepartureTest {
    @Test
    public void dwellingGivesAnArrivalAndLeavingADeparture() throws Exception {
        CoreServiceManager manager = StubHost.signedIn();
        // A CopyOnWriteArrayList is used because the callbacks can add to it while the test polls
        // it through waitFor.
        final List<String> stays = new CopyOnWriteArrayList<String>();
        manager.addPotentialStayListener(new AcxLocationManager.AcxPotentialUserStayCallback() {
            @Override
            public void onArrival(double latitude, double longitude) {
                // Rounding latitude × 1000 makes 37.5 read as "arrival 37500", so the check holds
                // despite small differences in the reported point.
                stays.add("arrival " + Math.round(latitude * 1000));
            }

            @Override
            public void onDeparture(double latitude, double longitude) {
                stays.add("departure");
            }
        });
        // Both broadcast lists are captured before monitoring starts, so they see every arrival
        // and departure.
        List<Intent> arrivals = StubHost.localBroadcasts(UserStayBroadcaster.ACTION_ARRIVAL);
        List<Intent> departures = StubHost.localBroadcasts(UserStayBroadcaster.ACTION_DEPARTURE);
        List<Location> fixes = StubHost.locationCallbacks(manager);
        manager.startMonitoringFromApi();
        StubHost.startedService();

        StubHost.dwell(fixes, 37.5, 127.0, 150);
        StubHost.waitFor("arrival", () -> stays.contains("arrival 37500"));
        StubHost.waitFor("arrival broadcast", () -> arrivals.size() == 1);
        // A tolerance of 1e-4 degrees (about 11 m) allows the broadcast point to differ slightly
        // from the dwell point.
        assertEquals(37.5, arrivals.get(0).getDoubleExtra(UserStayBroadcaster.EXTRA_LATITUDE, 0), 1e-4);

        StubHost.dwell(fixes, 37.52, 127.0, 60);
        StubHost.waitFor("departure", () -> stays.contains("departure"));
        StubHost.waitFor("departure broadcast", () -> departures.size() == 1);

        manager.stopPotentialStayDetection();
        // The count after stopping is the baseline. The long dwell at 37.54 must add neither an
        // arrival nor a departure.
        int reported = stays.size();
        StubHost.dwell(fixes, 37.54, 127.0, 300);
        assertEquals(reported, stays.size());
    }
}

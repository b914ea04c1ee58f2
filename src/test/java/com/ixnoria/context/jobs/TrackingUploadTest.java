/*
 * With location tracking on, two dwells half an hour apart leave one batch stored in the database
 * and another still in memory. A single explicit upload must then send both without duplicates.
 * Rows whose event starts with SH are left out of the count, and every other row must be unique
 * when compared as its whole JSON text.
 */
package com.ixnoria.context.jobs;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.StubHost.Result;
import com.ixnoria.context.core.CoreServiceManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingUploadTest {
    @Test
    public void aStoredRowAndTheRowsStillInMemoryAreUploadedOnce() throws Exception {
        CoreServiceManager manager = StubHost.signedIn();
        List<Location> fixes = StubHost.locationCallbacks(manager);
        // With location tracking on, one upload batch is one stored database row.
        manager.setLocationTracking(true);
        manager.startMonitoringFromApi();
        StubHost.startedService();
        StubHost.dwell(fixes, 37.5, 127.0, 15);

        // Half an hour on, the next row goes to the database; the one after it stays in memory.
        StubHost.advance(31 * 60 * 1000L);
        StubHost.dwell(fixes, 37.5, 127.0, 15);
        StubHost.advance(1100);
        Result<Void> sent = new Result<Void>();
        manager.uploadRawData(sent);
        sent.get();

        Set<String> distinct = new HashSet<String>();
        int rows = 0;
        synchronized (StubHost.server()) {
            for (JSONObject row : StubHost.server().user(manager.getUserId()).rows) {
                if (!row.optString("event").startsWith("SH,")) {
                    distinct.add(row.toString());
                    rows++;
                }
            }
        }
        // Equal sizes mean no row's JSON text reached the server twice.
        assertEquals(distinct.size(), rows);
    }
}

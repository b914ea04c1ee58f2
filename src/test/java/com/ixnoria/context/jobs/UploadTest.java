/*
 * Records two GPS fixes as rows, then checks the explicit upload path. A request before monitoring
 * starts must fail. A request while DEV2 is selected must fail and keep the rows. Switching back
 * to DEV lets them upload, and a repeat request within a second is dropped. The server must end up
 * with exactly the local row count, not counting SH events, at the two fix latitudes.
 */
package com.ixnoria.context.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.StubHost.Result;
import com.ixnoria.context.api.model.internal.AcxDomain;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.stub.ContextServer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Test
    public void recordedRowsReachTheServerOnRequestAndStayWhileItIsDown() throws Exception {
        // DEV2 is pointed at a loopback address where the test expects the connection to fail, so
        // uploads while DEV2 is selected must error.
        AcxDomain.ClusterUrls.dev2 = "http://127.0.0.1:1";
        CoreServiceManager manager = StubHost.signedIn();
        List<Intent> uploaded = StubHost.localBroadcasts("com.ixnoria.sdk.storage.rawdata.UPLOAD_RAWDATA_SUCCESS");
        List<Location> fixes = StubHost.locationCallbacks(manager);
        // Before monitoring starts nothing can upload, and the app hears so.
        Result<Void> early = new Result<Void>();
        manager.uploadRawData(early);
        early.error();
        manager.startMonitoringFromApi();
        StubHost.startedService();
        StubHost.simulate(StubHost.fix(LocationManager.GPS_PROVIDER, 37.5, 127.0, 0));
        StubHost.waitFor("first fix", () -> fixes.size() == 1);
        // The 1100 ms advance gives the second fix a time more than a second after the first.
        StubHost.advance(1100);
        StubHost.simulate(StubHost.fix(LocationManager.GPS_PROVIDER, 37.5001, 127.0, 0));
        StubHost.waitFor("two rows", () -> StubHost.rows() == 2);

        // Re-initializing with DEV2 sends the existing manager's next upload to the failing
        // address.
        CoreServiceManager.initialize(RuntimeEnvironment.getApplication(), AcxDomain.DEV2);
        Result<Void> failed = new Result<Void>();
        manager.uploadRawData(failed);
        failed.error();

        CoreServiceManager.initialize(RuntimeEnvironment.getApplication(), AcxDomain.DEV);
        // The clock moves 1100 ms so this request falls more than a second after the failed one
        // and is not dropped as a repeat.
        StubHost.advance(1100);
        Result<Void> sent = new Result<Void>();
        manager.uploadRawData(sent);
        sent.get();
        // A second request within a second of the last attempt is dropped, and the app hears so.
        Result<Void> again = new Result<Void>();
        manager.uploadRawData(again);
        again.error();
        ContextServer.User user = StubHost.server().user(manager.getUserId());
        Set<Integer> latitudes = new HashSet<Integer>();
        int rows = 0;
        for (JSONObject row : user.rows) {
            if (!row.optString("event").startsWith("SH,")) {
                // latE6 is the latitude times one million: 37.5 gives 37500000 and 37.5001 gives
                // 37500100.
                latitudes.add(row.getInt("latE6"));
                rows++;
            }
        }
        // The server's row count must equal the local count, so the failed attempt left no extra
        // copies and no row was lost.
        assertEquals(StubHost.rows(), rows);
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(37500000, 37500100)), latitudes);
        StubHost.waitFor("success broadcast", () -> uploaded.stream()
                .anyMatch(intent -> "upload".equals(intent.getStringExtra("result"))));
    }
}

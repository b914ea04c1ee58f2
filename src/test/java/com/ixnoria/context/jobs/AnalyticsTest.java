package com.ixnoria.context.jobs;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.StubHost.Result;
import com.ixnoria.context.api.model.internal.AcxDomain;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.context.internal.EventManager;
import com.ixnoria.stub.ContextServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Test
    public void rawDataUploadEventIsKeptThroughAFailureAndDeliveredByTheNextUpload() throws Exception {
        // This is a static field, set before sign-in so it is already in place when DEV2 is chosen
        // later.
        AcxDomain.ClusterUrls.dev2 = "http://127.0.0.1:1";
        CoreServiceManager manager = StubHost.signedIn();
        List<Location> fixes = StubHost.locationCallbacks(manager);
        manager.startMonitoringFromApi();
        StubHost.startedService();
        // sentRows is the number of rows recordAndUpload reports as sent; the event's count string
        // is compared with it later.
        final int sentRows = StubHost.recordAndUpload(manager, fixes, 37.5, 127.0).size();
        final ContextServer.User user = StubHost.server().user(manager.getUserId());

        CoreServiceManager.initialize(RuntimeEnvironment.getApplication(), AcxDomain.DEV2);
        Result<Void> failed = new Result<Void>();
        EventManager.getInstance().upload(failed);
        // After the failure the server must still hold no events for this user.
        failed.error();
        assertEquals(0, user.events.size());

        CoreServiceManager.initialize(RuntimeEnvironment.getApplication(), AcxDomain.DEV);
        // Each poll moves the stub clock 10 s forward so that a scheduled upload can come due. The
        // event list is read while holding the server's lock.
        StubHost.waitFor("analytics upload", () -> {
            StubHost.advance(10000);
            synchronized (StubHost.server()) {
                return !user.events.isEmpty();
            }
        });
        JSONObject event;
        synchronized (StubHost.server()) {
            event = user.events.get(0);
        }
        assertEquals("upload_rawdata", event.getString("type"));
        assertEquals(String.valueOf(sentRows), event.getJSONObject("content").getString("count"));
    }
}

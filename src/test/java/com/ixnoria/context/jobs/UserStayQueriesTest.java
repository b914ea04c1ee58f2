/*
 * Exercises the user-stay API against the stub server. Two dwells, starting 1500 and 900 seconds
 * ago at latitudes 0.02 apart, become two stays. The stays are then listed, read back as the last
 * stay, named as a place, offered as candidates, confirmed, counted in the top places and deleted.
 * Finally the SDK is pointed at a local HTTP server that answers every path with an empty JSON
 * object. The stay query must then fail with a JSON error whose message mentions userstays.
 */
package com.ixnoria.context.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.StubHost.Result;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.AcxPlace;
import com.ixnoria.context.api.model.AcxPlaceStatistics;
import com.ixnoria.context.api.model.AcxUserStay;
import com.ixnoria.context.api.model.internal.AcxDomain;
import com.ixnoria.context.api.model.internal.AcxUserStayInternal;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.context.internal.RawDataUploader;
import com.ixnoria.context.internal.UploadScheduler;
import com.ixnoria.context.internal.UserStayApi;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserStayQueriesTest {
    @Test
    public void staysComputedFromUploadedRowsAreQueriedNamedConfirmedAndDeleted() throws Exception {
        // Binding the loopback interface on port 0 lets the system choose a free port, which is
        // read back when the DEV2 URL is built.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {
            // The content length of 2 matches the two bytes of the {} body.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        empty.start();
        AcxDomain.ClusterUrls.dev2 = "http://127.0.0.1:" + empty.getAddress().getPort();
        CoreServiceManager manager = StubHost.signedIn();
        long user = manager.getUserId();
        String token = manager.getToken();
        // Row times are in seconds, while the queries below take milliseconds, hence the * 1000 on
        // each bound.
        long now = StubHost.now() / 1000;
        JSONArray rows = StubHost.dwell(new JSONArray(), 37.50, 127.0, now - 1500, 5);
        StubHost.dwell(rows, 37.52, 127.0, now - 900, 5);
        assertTrue(RawDataUploader.sendRawData(rows, 0, false, "WIFI", UploadScheduler.UploadTrigger.APPLICATION));

        Result<List<AcxUserStay>> stays = new Result<List<AcxUserStay>>();
        // Queries the last hour, from (now - 3600) * 1000 to now * 1000.
        UserStayApi.getUserStaysByTime(user, token, (now - 3600) * 1000, now * 1000, stays);
        assertEquals(2, stays.get().size());
        // The list comes newest first. Index 0 is the stay at 37.52 that began 900 s ago and is
        // still open; index 1 is the earlier stay, which has ended.
        AcxUserStay second = stays.get().get(0);
        AcxUserStay first = stays.get().get(1);
        assertTrue(first.isEnded());
        assertFalse(second.isEnded());
        assertEquals(37.52, second.getLatitude(), 1e-6);

        Result<AcxUserStayInternal> last = new Result<AcxUserStayInternal>();
        UserStayApi.getLastUserStay(user, token, last);
        assertEquals(second.getId(), last.get().getStay().getId());

        Result<AcxUserStay> named = new Result<AcxUserStay>();
        UserStayApi.createPersonalPlace(user, token, first.getId(), "Cafe", "Main St", 37.5, 127.0, named);
        AcxPlace cafe = named.get().getSelectedPlace();
        assertEquals("Cafe", cafe.getName());
        Result<List<AcxPlace>> candidates = new Result<List<AcxPlace>>();
        UserStayApi.getCandidates(user, token, first.getId(), candidates);
        // The place just created must be the top candidate for the same stay.
        assertEquals(cafe.getId(), candidates.get().get(0).getId());

        Result<AcxUserStay> confirmed = new Result<AcxUserStay>();
        // Confirming the cafe for the second stay as well gives it two stays, which the top-places
        // count then checks.
        UserStayApi.confirmPlace(user, token, second.getId(), cafe.getId(), confirmed);
        assertEquals(cafe.getId(), confirmed.get().getSelectedPlace().getId());
        Result<List<AcxPlaceStatistics>> top = new Result<List<AcxPlaceStatistics>>();
        UserStayApi.getTopPlaces(user, token, manager.getAccountName(), top);
        assertEquals(2, top.get().get(0).getUserStayCount());

        Result<Void> deleted = new Result<Void>();
        // Deleting the first stay must leave one stay in the same one-hour window.
        UserStayApi.deleteUserStay(user, token, first.getId(), deleted);
        deleted.get();
        Result<List<AcxUserStay>> left = new Result<List<AcxUserStay>>();
        UserStayApi.getUserStaysByTime(user, token, (now - 3600) * 1000, now * 1000, left);
        assertEquals(1, left.get().size());

        // Switching to DEV2 sends the next query to the local server, and its {} reply must
        // produce JSON_EXCEPTION with userstays in the message.
        CoreServiceManager.initialize(RuntimeEnvironment.getApplication(), AcxDomain.DEV2);
        Result<List<AcxUserStay>> missing = new Result<List<AcxUserStay>>();
        UserStayApi.getUserStaysByTime(user, token, 0, now * 1000, missing);
        assertEquals(AcxError.AcxErrorType.JSON_EXCEPTION, missing.error().getType());
        assertTrue(missing.error().getMessage().contains("userstays"));
        // Stops the local server with no delay for pending exchanges.
        empty.stop(0);
    }
}

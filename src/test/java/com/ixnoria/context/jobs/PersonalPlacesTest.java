/*
 * Builds a stay on the stub server from rows for an hour-old dwell and names it Home as a personal
 * place. It then lets a simulated day pass, dwells at the same spot and checks two results: the
 * nearPersonalPlace flag is raised, and an uploaded row carries a PA event with the new place's
 * id.
 */
package com.ixnoria.context.jobs;

import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.StubHost.Result;
import com.ixnoria.context.api.model.AcxUserStay;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.context.core.MonitorFlags;
import com.ixnoria.context.internal.RawDataUploader;
import com.ixnoria.context.internal.UploadScheduler;
import com.ixnoria.context.internal.UserStayApi;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersonalPlacesTest {
    @Test
    public void dailySyncFetchesTheUsersPlaceAndADwellThereIsMarkedNearIt() throws Exception {
        CoreServiceManager manager = StubHost.signedIn();
        List<Location> fixes = StubHost.locationCallbacks(manager);
        manager.startMonitoringFromApi();
        StubHost.startedService();
        StubHost.advance(31000);

        // The rows are stamped in seconds, so the stub clock's milliseconds are divided by 1000.
        // The dwell starts 3600 s before now.
        long now = StubHost.now() / 1000;
        assertTrue(RawDataUploader.sendRawData(StubHost.dwell(new JSONArray(), 37.5, 127.0, now - 3600, 5),
                0, false, "WIFI", UploadScheduler.UploadTrigger.APPLICATION));
        // The user's first stay on the server is the one just computed from the uploaded dwell
        // rows.
        long stayId = StubHost.server().stays(StubHost.server().user(manager.getUserId())).get(0).id;
        Result<AcxUserStay> named = new Result<AcxUserStay>();
        UserStayApi.createPersonalPlace(manager.getUserId(), manager.getToken(), stayId, "Home", "", 37.5, 127.0, named);
        long placeId = named.get().getSelectedPlace().getId();
        StubHost.advance(24 * 3600 * 1000L);
        // A real one-second pause gives background work triggered by the day's advance a chance to
        // run.
        Thread.sleep(1000);

        StubHost.dwell(fixes, 37.5, 127.0, 105);
        StubHost.waitFor("near the personal place", () -> MonitorFlags.nearPersonalPlace.get());
        List<JSONObject> uploadedRows = StubHost.recordAndUpload(manager, fixes, 37.5, 127.0);
        boolean placeEvent = false;
        for (JSONObject row : uploadedRows) {
            // The pattern looks for PA, a number, then the place id anywhere in the event text.
            // The |= keeps the flag true once any row has matched.
            placeEvent |= row.optString("event").matches(".*PA,\\d+," + placeId + ".*");
        }
        assertTrue(uploadedRows.toString(), placeEvent);
    }
}

/*
 * Builds a history on the stub server and walks through the important-places flow. Four dwells
 * alternating between two points 0.02° apart are uploaded as raw data, and the server must turn
 * them into four user stays. Two stays are named as personal places, and the other two are
 * confirmed to those places. The server must then suggest a home first and then a workplace.
 * Accepting the home and rejecting the workplace must leave one home, no workplace and no pending
 * suggestions.
 */
package com.ixnoria.context.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.StubHost.Result;
import com.ixnoria.context.api.model.AcxImportantPlaceSuggestion;
import com.ixnoria.context.api.model.AcxImportantPlaceSuggestion.AcxImportantPlaceSuggestionType;
import com.ixnoria.context.api.model.AcxImportantPlaces;
import com.ixnoria.context.api.model.AcxUserStay;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.context.internal.ImportantPlaceSuggestionApi;
import com.ixnoria.context.internal.ImportantPlacesApi;
import com.ixnoria.context.internal.RawDataUploader;
import com.ixnoria.context.internal.UploadScheduler;
import com.ixnoria.context.internal.UserStayApi;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportantPlacesTest {
    @Test
    public void acceptedSuggestionBecomesAHomeAndARejectedOneGoes() throws Exception {
        CoreServiceManager manager = StubHost.signedIn();
        long user = manager.getUserId();
        String token = manager.getToken();
        // now is in seconds because the dwell rows take second timestamps; the dwells start at
        // now−4000, now−3400, now−2800 and now−2200.
        long now = StubHost.now() / 1000;
        JSONArray rows = new JSONArray();
        for (int i = 0; i < 4; i++) {
            // Even i dwells at 37.50 and odd i at 37.52, so stays of the same parity share a
            // point.
            StubHost.dwell(rows, i % 2 == 0 ? 37.50 : 37.52, 127.0, now - 4000 + 600 * i, 5);
        }
        assertTrue(RawDataUploader.sendRawData(rows, 0, false, "WIFI", UploadScheduler.UploadTrigger.APPLICATION));
        Result<List<AcxUserStay>> stays = new Result<List<AcxUserStay>>();
        // The window runs from 0 to now in milliseconds, which covers all four dwells.
        UserStayApi.getUserStaysByTime(user, token, 0, now * 1000, stays);
        assertEquals(4, stays.get().size());
        long[] placeIds = new long[2];
        for (int i = 0; i < 4; i++) {
            // Indices 3, 2, 1, 0 are walked in that order. i=0 and i=1 create P0 and P1 from stays
            // 3 and 2. i=2 confirms stay 1 to placeIds[0], and i=3 confirms stay 0 to placeIds[1].
            // When the list follows dwell order, stays 3 and 1 share a point, and so do 2 and 0,
            // so each place gains a second stay at its own location.
            AcxUserStay stay = stays.get().get(3 - i);
            Result<AcxUserStay> named = new Result<AcxUserStay>();
            if (i < 2) {
                UserStayApi.createPersonalPlace(user, token, stay.getId(), "P" + i, "", stay.getLatitude(), stay.getLongitude(), named);
                placeIds[i] = named.get().getSelectedPlace().getId();
            } else {
                UserStayApi.confirmPlace(user, token, stay.getId(), placeIds[i % 2], named);
                // The confirm result is fetched only so that the call completes, and any failure
                // surfaces, before the next one.
                named.get();
            }
        }

        Result<List<AcxImportantPlaceSuggestion>> pending = new Result<List<AcxImportantPlaceSuggestion>>();
        ImportantPlaceSuggestionApi.getImportantPlaceSuggestions(user, token, pending);
        assertEquals(2, pending.get().size());
        assertEquals(AcxImportantPlaceSuggestionType.HOME, pending.get().get(0).getType());
        long home = pending.get().get(0).getPlace().getId();
        long work = pending.get().get(1).getPlace().getId();

        Result<AcxImportantPlaceSuggestion> accepted = new Result<AcxImportantPlaceSuggestion>();
        ImportantPlaceSuggestionApi.acceptSuggestion(user, token, AcxImportantPlaceSuggestionType.HOME, home, "Home", accepted);
        // get() waits for the accept to finish before the reject and the important-places query
        // run.
        accepted.get();
        Result<AcxImportantPlaceSuggestion> rejected = new Result<AcxImportantPlaceSuggestion>();
        ImportantPlaceSuggestionApi.rejectSuggestion(user, token, AcxImportantPlaceSuggestionType.WORKPLACE, work, rejected);
        rejected.get();

        Result<AcxImportantPlaces> important = new Result<AcxImportantPlaces>();
        ImportantPlacesApi.getImportantPlaces(user, token, important);
        // The accepted place must be the first home entry. The rejected workplace must leave the
        // workplace list empty and the suggestion list empty.
        assertEquals(home, important.get().getHomeStatisticsList().get(0).getPlace().getId());
        assertTrue(important.get().getWorkplaceStatisticsList().isEmpty());
        Result<List<AcxImportantPlaceSuggestion>> after = new Result<List<AcxImportantPlaceSuggestion>>();
        ImportantPlaceSuggestionApi.getImportantPlaceSuggestions(user, token, after);
        assertTrue(after.get().isEmpty());
    }
}

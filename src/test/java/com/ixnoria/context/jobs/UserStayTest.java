/*
 * Checks that location fixes uploaded as raw rows come back to the app as a user stay. The stub
 * server clusters the uploaded rows into a stay, and the test names a place for that stay. After a
 * sign-out and sign-in, a second upload leads the manager to fetch the stay and hand it both to
 * the registered callback and to a local broadcast. The callback, broadcast and fix lists are
 * registered before monitoring starts.
 */
package com.ixnoria.context.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.StubHost.Result;
import com.ixnoria.context.api.AcxUserStayManager;
import com.ixnoria.context.api.model.AcxUserStay;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.context.internal.UserStayApi;
import com.ixnoria.context.internal.UserStayBroadcaster;
import com.ixnoria.stub.ContextServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserStayTest {
    @Test
    public void arrivalUploadLetsTheServerComputeTheStayThatReachesTheApp() throws Exception {
        CoreServiceManager manager = StubHost.signedIn();
        // A copy-on-write list lets the callback add stays while waitFor reads the list from the
        // test thread, with no locking.
        final List<AcxUserStay> stays = new CopyOnWriteArrayList<AcxUserStay>();
        manager.addUserStayListener(new AcxUserStayManager.AcxUserStayCallback() {
            @Override
            public void onUserStayUpdate(AcxUserStay userStay) {
                stays.add(userStay);
            }
        });
        List<Intent> stayBroadcasts = StubHost.localBroadcasts(UserStayBroadcaster.ACTION_USERSTAY);
        List<Location> fixes = StubHost.locationCallbacks(manager);
        List<Intent> uploads = StubHost.localBroadcasts("com.ixnoria.sdk.storage.rawdata.UPLOAD_RAWDATA_SUCCESS");
        manager.startMonitoringFromApi();
        StubHost.startedService();

        StubHost.dwell(fixes, 37.5, 127.0, 300);
        StubHost.fireDueAlarmsAndWaitForUpload(uploads);
        ContextServer.User user = StubHost.server().user(manager.getUserId());
        // Index 0 is the oldest stay the stub computed from the rows uploaded so far; get throws
        // if the first dwell produced none.
        ContextServer.Stay computed = StubHost.server().stays(user).get(0);
        // The user names the place of the stay; only stays with a place reach the callback.
        Result<AcxUserStay> named = new Result<AcxUserStay>();
        // The stub's createPersonalPOI route stores the place and selects it for this stay, and
        // that is what gives the fetched stay its selected place.
        UserStayApi.createPersonalPlace(manager.getUserId(), manager.getToken(), computed.id, "Office", "", 37.5, 127.0, named);
        named.get();
        // The fetch the upload scheduled finds the user signed out; once signed back in, the next
        // arrival upload fetches the stay.
        String uid = manager.getAccountName();
        manager.signOut();
        StubHost.advance(61000);
        Result<String> back = new Result<String>();
        manager.signInUser(uid, StubHost.APP_ID, StubHost.API_KEY, back);
        back.get();
        StubHost.dwell(fixes, 37.5, 127.0, 0);
        StubHost.fireDueAlarmsAndWaitForUpload(uploads);
        StubHost.advance(61000);
        StubHost.waitFor("user stay", () -> !stays.isEmpty());

        // The stub keys stay ids by user id and start time, so the stay recomputed after the
        // second upload keeps the id read before it.
        assertEquals(computed.id, stays.get(0).getId());
        assertEquals("Office", stays.get(0).getSelectedPlace().getName());
        StubHost.waitFor("stay broadcast", () -> !stayBroadcasts.isEmpty());
        AcxUserStay broadcast = stayBroadcasts.get(0).getParcelableExtra(UserStayBroadcaster.EXTRA_USERSTAY);
        assertEquals(computed.id, broadcast.getId());
        // The stub drops clusters that span under 180 s of sampleTime, so this confirms the first
        // dwell alone made a qualifying stay.
        assertTrue(computed.lastUpdate - computed.start >= 180);
    }
}

/*
 * Runs one simulated day from start to finish as a JUnit test. The app side signs in and registers
 * location, potential-stay and user-stay callbacks along with local-broadcast collectors, while
 * StubHost plays Android by starting the service, feeding GPS fixes and advancing the device
 * clock. A dwell at one point, an upload driven by alarms and a personal place the user names lead
 * to a user-stay broadcast; a walk north and a second dwell follow. Results are printed, and the
 * test ends by uploading, querying stays and checking that the server's device record says
 * stop_monitoring.
 */
package com.ixnoria.context;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.ixnoria.context.StubHost.Result;
import com.ixnoria.context.api.AcxLocationManager;
import com.ixnoria.context.api.AcxUserStayManager;
import com.ixnoria.context.api.model.AcxUserStay;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.context.internal.UserStayApi;
import com.ixnoria.context.internal.UserStayBroadcaster;
import com.ixnoria.stub.ContextServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: an app embeds the SDK and Android (Robolectric) hosts it, against the stand-in server.
 * It prints what the app receives and what the server holds; run it with
 * {@code mvn -B test -Dtest=HostAppExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void aShortDay() throws Exception {
        // The app's part: initialize against the server, sign in, set the callbacks, start.
        ContextServer server = StubHost.server();
        print("server on port " + server.getPort());
        CoreServiceManager sdk = StubHost.initialize();
        // Result blocks in get until the server answers, running the main looper while it waits.
        Result<String> uid = new Result<String>();
        sdk.signInUser(StubHost.APP_ID, StubHost.API_KEY, uid);
        print("signed in as " + uid.get() + " (user " + sdk.getUserId() + ", device " + sdk.getDeviceId() + ")");
        final List<Location> locations = StubHost.locationCallbacks(sdk);
        sdk.addPotentialStayListener(new AcxLocationManager.AcxPotentialUserStayCallback() {
            @Override
            public void onArrival(double latitude, double longitude) {
                print(String.format("callback: arrival at %.5f,%.5f", latitude, longitude));
            }

            @Override
            public void onDeparture(double latitude, double longitude) {
                print(String.format("callback: departure from %.5f,%.5f", latitude, longitude));
            }
        });
        sdk.addUserStayListener(new AcxUserStayManager.AcxUserStayCallback() {
            @Override
            public void onUserStayUpdate(AcxUserStay stay) {
                print("callback: user stay " + stay.getId() + " at " + stay.getSelectedPlace().getName());
            }
        });
        // The collectors are registered before monitoring starts, so no early broadcast is missed.
        List<Intent> arrivals = StubHost.localBroadcasts(UserStayBroadcaster.ACTION_ARRIVAL);
        List<Intent> departures = StubHost.localBroadcasts(UserStayBroadcaster.ACTION_DEPARTURE);
        List<Intent> stayBroadcasts = StubHost.localBroadcasts(UserStayBroadcaster.ACTION_USERSTAY);
        List<Intent> uploads = StubHost.localBroadcasts("com.ixnoria.sdk.storage.rawdata.UPLOAD_RAWDATA_SUCCESS");
        sdk.startMonitoringFromApi();

        // Android's part: start the service, deliver the fixes, fire the alarms, move the clock.
        StubHost.startedService();
        // 300 s in 15 s steps gives 21 fixes at one point.
        StubHost.dwell(locations, 37.5665, 126.9780, 300);
        StubHost.fireDueAlarmsAndWaitForUpload(uploads);
        ContextServer.User user = server.user(sdk.getUserId());
        // The first stay the server has formed from the uploaded rows is the one the user names
        // below.
        ContextServer.Stay first = server.stays(user).get(0);
        Result<AcxUserStay> named = new Result<AcxUserStay>();
        UserStayApi.createPersonalPlace(sdk.getUserId(), sdk.getToken(), first.id, "Office", "", 37.5665, 126.9780, named);
        print("the user names stay " + named.get().getId() + ": " + named.get().getSelectedPlace().getName());
        // Moves the device clock on, so timed SDK work can fall due and send the user-stay
        // broadcast that the next line waits for.
        StubHost.advance(61000);
        StubHost.waitFor("user stay", () -> !stayBroadcasts.isEmpty());

        // Six fixes, each 0.003 degrees of latitude (about 333 m) further north, taken at 15 m/s
        // and 20 s apart: roughly 2 km covered in 2 minutes.
        for (int i = 1; i <= 6; i++) {
            StubHost.simulate(StubHost.fix(LocationManager.GPS_PROVIDER, 37.5665 + 0.003 * i, 126.9780, 15));
            StubHost.advance(20000);
        }
        // The second dwell is at the last walking point, 37.5665 + 6 × 0.003 = 37.5845.
        StubHost.dwell(locations, 37.5845, 126.9780, 300);

        print("broadcasts: " + arrivals.size() + " arrival(s), " + departures.size() + " departure(s), "
                + stayBroadcasts.size() + " user stay(s), " + uploads.size() + " upload(s)");
        print("last location: " + sdk.getLastLocation());

        // The app's queries, then the stop.
        Result<Void> upload = new Result<Void>();
        // The 1.1 s step keeps this upload more than a second after the last upload attempt.
        StubHost.advance(1100);
        sdk.uploadRawData(upload);
        upload.get();
        print("uploadRawData: success; the server holds " + user.rows.size() + " rows");
        Result<List<AcxUserStay>> stays = new Result<List<AcxUserStay>>();
        // Asks for the stays in the last hour of device time.
        UserStayApi.getUserStaysByTime(sdk.getUserId(), sdk.getToken(), StubHost.now() - 3600 * 1000L, StubHost.now(), stays);
        for (AcxUserStay stay : stays.get()) {
            // The printed duration runs to the last update even for an ended stay.
            print(String.format("getUserStaysByTime: stay %d at %.5f,%.5f for %d s%s", stay.getId(), stay.getLatitude(),
                    stay.getLongitude(), (stay.getLastUpdateTimeInUtcMillis() - stay.getStartTimeInUtcMillis()) / 1000,
                    stay.isEnded() ? ", ended" : ", ongoing"));
        }
        sdk.stopMonitoringFromApi();
        StubHost.waitFor("STOP_MONITORING", () -> {
            // The server object is locked while its device record is read.
            synchronized (server) {
                return "stop_monitoring".equals(user.devices.get(sdk.getDeviceId()).optString("sdk_lifecycle"));
            }
        });
        print("stopMonitoringFromApi: the server's device record says stop_monitoring");
    }
}

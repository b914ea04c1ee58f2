/*
 * Plays Android's and the server's parts for Robolectric tests. server starts a ContextServer on a
 * free port once per JVM and points the SDK's dev cluster URL at it. initialize grants
 * permissions, puts the device on Wi-Fi and initializes the SDK; the other helpers deliver fixes,
 * fire alarms, move the device clock and wait. Two clocks are in play: the device clock, which the
 * SDK reads and which moves only through advance, and the real clock, which bounds every wait at
 * 15 s. Result lets a test block on an SDK server callback.
 */
package com.ixnoria.context;

import android.Manifest;
import android.app.Application;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.internal.AcxDomain;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.stub.ContextServer;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part for the tests: the stand-in server on a free loopback port (once per JVM; each
 * test class has a JVM of its own), the permissions a user would grant, and waiting.
 */
public final class StubHost {
    /**
     * APP_ID and API_KEY must match the one app registered with the server in server().
     */
    public static final int APP_ID = 7;
    public static final String API_KEY = "app-key-7";
    private static ContextServer server;

    public static synchronized ContextServer server() throws Exception {
        if (server == null) {
            // Sets the device clock to the real time before anything reads it.
            android.os.SystemClock.setCurrentTimeMillis(realTime());
            // Port 0 lets the server pick a free port, and the map registers one app id with its
            // key.
            server = new ContextServer(0, Collections.singletonMap(APP_ID, API_KEY));
            server.start();
            // This is set after start, because the port is known only once the server is running.
            AcxDomain.ClusterUrls.dev = "http://127.0.0.1:" + server.getPort();
        }
        return server;
    }

    /**
     * Rows of one dwell: {@code count} fixes a minute apart at the point, starting at
     * {@code startSeconds}.
     */
    public static org.json.JSONArray dwell(org.json.JSONArray rows, double lat, double lng, long startSeconds, int count)
            throws org.json.JSONException {
        // For example, startSeconds 1000 with count 3 gives sampleTime and logTime values of 1000,
        // 1060 and 1120. Coordinates are truncated to microdegrees rather than rounded.
        for (int i = 0; i < count; i++) {
            rows.put(new org.json.JSONObject().put("locType", 30).put("sampleTime", startSeconds + 60 * i)
                    .put("logTime", startSeconds + 60 * i).put("latE6", (int) (lat * 1e6)).put("lngE6", (int) (lng * 1e6)));
        }
        return rows;
    }

    /** Initializes the SDK against the stand-in server. */
    public static CoreServiceManager initialize() throws Exception {
        server();
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before initialize, so the SDK sees them from startup.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // Every test starts on a connected Wi-Fi network.
        network(true);
        CoreServiceManager.initialize(app, AcxDomain.DEV);
        return CoreServiceManager.getInstance();
    }

    /** Initializes and signs a new user up. */
    public static CoreServiceManager signedIn() throws Exception {
        CoreServiceManager manager = initialize();
        Result<String> uid = new Result<String>();
        manager.signInUser(APP_ID, API_KEY, uid);
        // get waits for the answer and throws if sign-in failed.
        uid.get();
        return manager;
    }

    /**
     * Android's part of a start: the service started by the SDK, built from its recorded intent.
     */
    public static com.ixnoria.context.core.AcxCoreService startedService() throws Exception {
        final android.content.Intent[] started = new android.content.Intent[1];
        // Polls until the SDK has asked to start a service; the one-element array lets the lambda
        // hand the intent out.
        waitFor("service start", () -> (started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()) != null);
        // Runs create and then startCommand with flags 0 and start id 1, the way the system runs a
        // started service.
        return org.robolectric.Robolectric.buildService(com.ixnoria.context.core.AcxCoreService.class, started[0])
                .create().startCommand(0, 1).get();
    }

    /** A fix from the provider at the point, taken now. */
    public static android.location.Location fix(String provider, double lat, double lng, float speed) {
        android.location.Location location = new android.location.Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Accuracy is fixed at 10 m. The time and elapsed realtime come from the device clock, so
        // the fix looks current to the SDK.
        location.setAccuracy(10);
        location.setSpeed(speed);
        location.setTime(now());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * The wall clock. Robolectric gives instrumented classes (the SDK and these tests) the device
     * clock for System.currentTimeMillis, which moves only when the host advances it.
     */
    private static long realTime() {
        return java.time.Instant.now().toEpochMilli();
    }

    /** Collects the local broadcasts of one action, as an app's receiver would. */
    public static java.util.List<android.content.Intent> localBroadcasts(String action) {
        // A copy-on-write list, so a test can read it while callbacks are adding to it.
        final java.util.List<android.content.Intent> received =
                new java.util.concurrent.CopyOnWriteArrayList<android.content.Intent>();
        // The receiver stays registered after this method returns; nothing here unregisters it.
        android.support.v4.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context context, android.content.Intent intent) {
                        received.add(intent);
                    }
                }, new android.content.IntentFilter(action));
        return received;
    }

    /** Collects the fixes the SDK hands to an app's location callback. */
    public static java.util.List<android.location.Location> locationCallbacks(CoreServiceManager manager) {
        final java.util.List<android.location.Location> received =
                new java.util.concurrent.CopyOnWriteArrayList<android.location.Location>();
        manager.addLocationListener(new com.ixnoria.context.api.AcxLocationManager.AcxLocationCallback() {
            @Override
            public void onLocationUpdate(android.location.Location location) {
                received.add(location);
            }
        });
        return received;
    }

    /**
     * Fixes around one point, every 15 s of the device clock for the given time, each one waited for
     * until the SDK has handed it to the app's location callback.
     */
    public static void dwell(java.util.List<android.location.Location> callbacks, double lat, double lng, int seconds)
            throws Exception {
        // Steps run at elapsed 0, 15, … up to seconds, so 0 seconds gives one fix and 300 seconds
        // gives 21.
        for (int elapsed = 0; elapsed <= seconds; elapsed += 15) {
            final int before = callbacks.size();
            // Fixes jitter by a metre or so, as real ones do.
            simulate(fix(android.location.LocationManager.GPS_PROVIDER, lat + (elapsed / 15 % 2) * 0.00001, lng, 0));
            // Waiting for the callback count to grow makes sure the SDK has taken each fix before
            // the clock moves on.
            waitFor("fix at " + lat + "," + lng, () -> callbacks.size() > before);
            idleWorker();
            advance(15000);
        }
    }

    /**
     * Waits until the service's worker thread has handled the messages that are due. A timer run
     * also calls the app back, with the last fix it handled, so a callback can come before a new
     * fix's own message is handled.
     */
    private static void idleWorker() {
        // The SDK's worker looper is found by its thread-name prefix; other loopers are left
        // alone.
        for (android.os.Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().startsWith("IxnoriaWorkerThread")) {
                Shadows.shadowOf(looper).idle();
            }
        }
    }

    /**
     * One more fix at the point, recorded as a row, then the app's upload request; answers the
     * server's rows for the user.
     */
    public static java.util.List<org.json.JSONObject> recordAndUpload(CoreServiceManager manager,
            java.util.List<android.location.Location> callbacks, double lat, double lng) throws Exception {
        // The count is taken before the fix, so the wait below ends only on the new row.
        final int rows = rows();
        // A dwell of 0 seconds delivers exactly one fix.
        dwell(callbacks, lat, lng, 0);
        waitFor("row", () -> rows() > rows);
        // Keeps the upload request more than a second after the last upload attempt.
        advance(1100);
        Result<Void> sent = new Result<Void>();
        manager.uploadRawData(sent);
        sent.get();
        // Returns the list object the server holds for the user.
        return server().user(manager.getUserId()).rows;
    }

    /**
     * Fires the due alarms a second later than the last upload attempt (uploads within a second
     * of it are dropped) and waits for the upload they start.
     */
    public static void fireDueAlarmsAndWaitForUpload(java.util.List<android.content.Intent> uploads) throws Exception {
        advance(1100);
        // Counted before firing, so only an upload started by these alarms ends the wait.
        final int before = uploads.size();
        fireDueAlarms();
        waitFor("alarm upload", () -> uploads.size() > before);
    }

    /** Fires the alarms the SDK has set that are due by the device clock, as Android would. */
    public static void fireDueAlarms() throws Exception {
        android.app.AlarmManager alarms = (android.app.AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarms).getScheduledAlarms()) {
            // An alarm fires only when it is due by elapsedRealtime of the device clock.
            if (alarm.triggerAtTime <= android.os.SystemClock.elapsedRealtime()) {
                alarm.operation.send();
            }
        }
        // Runs the work the fired PendingIntents posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** Puts the device on a connected Wi-Fi network, or on mobile data, named as Android names them. */
    public static void network(boolean wifi) {
        // Builds a connected NetworkInfo of the chosen type. The shadow's factory takes no type
        // name, so mTypeName is set by reflection to WIFI or MOBILE.
        android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED,
                wifi ? android.net.ConnectivityManager.TYPE_WIFI : android.net.ConnectivityManager.TYPE_MOBILE,
                0, true, android.net.NetworkInfo.State.CONNECTED);
        org.robolectric.util.ReflectionHelpers.setField(info, "mTypeName", wifi ? "WIFI" : "MOBILE");
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(info);
    }

    /** Delivers a fix to the started service, as the location provider would. */
    public static void simulate(android.location.Location location) {
        android.location.LocationManager locations = (android.location.LocationManager) RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // The shadow hands the fix to registered listeners, and idling the main looper runs
        // whatever that posted.
        Shadows.shadowOf(locations).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The rows the SDK recorded before this second of the device clock, which then moves on a
     * little (the location cache leaves out the current second).
     */
    public static int rows() {
        int rows = com.ixnoria.context.internal.UploadScheduler.getInstance().getRecentLocationData(600, false).size();
        advance(100);
        return rows;
    }

    /** The device clock, which the SDK reads. */
    public static long now() {
        return org.robolectric.shadows.ShadowSystem.currentTimeMillis();
    }

    /** Advances the device clock; looper work that comes due runs. */
    public static void advance(long millis) {
        // Idles the main looper for the given time, which both moves the device clock and runs
        // looper tasks that fall due by then.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Polls the condition every 20 ms of real time, running the main looper between polls so
     * posted work can make it true. It gives up with an AssertionError after 15 s of real time.
     * The device clock is not advanced here, so work that waits on device time never falls due
     * inside this loop.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = realTime() + 15000;
        while (!condition.call()) {
            if (realTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** A server callback the test can wait on. */
    public static class Result<T> implements AcxServiceManager.AcxServerCallback<T> {
        /**
         * Counted down by whichever callback arrives; value and error are read only after the
         * latch opens.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private T value;
        private AcxError error;

        @Override
        public void onSuccess(T result) {
            value = result;
            done.countDown();
        }

        @Override
        public void onError(AcxError error) {
            this.error = error;
            done.countDown();
        }

        /**
         * Waits in 20 ms slices and runs the main looper between them, so callbacks posted to that
         * looper can be delivered. It fails after 15 s of real time.
         */
        private void await() throws Exception {
            long end = realTime() + 15000;
            while (!done.await(20, TimeUnit.MILLISECONDS)) {
                if (realTime() > end) {
                    throw new AssertionError("no answer");
                }
                ShadowLooper.idleMainLooper();
            }
        }

        /** The value; fails when the call reported an error. */
        public T get() throws Exception {
            await();
            if (error != null) {
                throw new AssertionError("unexpected error: " + error);
            }
            // A success reported with null, as for Result<Void>, returns null.
            return value;
        }

        /** The error; fails when the call succeeded. */
        public AcxError error() throws Exception {
            await();
            if (error == null) {
                throw new AssertionError("expected an error, got " + value);
            }
            return error;
        }
    }
}

/*
 * Turns place events and location fixes from an observable data source into arrival, departure and
 * user-stay notifications for registered listeners, using a lock-guarded state machine held in a
 * process-wide singleton. onDataUpdate moves the state into a syncing state on each arrival or
 * departure edge, fires the realtime callbacks and, on arrival, schedules repeating raw-data
 * uploads. Each upload-success broadcast schedules a server query for the last user stay, and
 * updateUserStay compares the answer with lastKnownStay to confirm or reset the syncing state and
 * to decide whether the user-stay callbacks fire. init must run before getInstance, and the
 * Handler is bound to the thread that constructs the instance.
 */
package com.ixnoria.context.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.ixnoria.context.api.AcxLocationManager;
import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.AcxUserStayManager;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.internal.AcxUserStayInternal;
import com.ixnoria.context.core.AccountManager;
import com.ixnoria.context.core.ApiLogger;
import com.ixnoria.context.core.ApiLogger.ApiEndpoints;
import com.ixnoria.context.core.Config;
import com.ixnoria.context.core.MonitorFlags;
import com.ixnoria.sdk.api.datatype.Coordinate;
import com.ixnoria.sdk.api.datatype.Place;
import com.ixnoria.sdk.api.datatype.UserStay;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * Detect arrival/departure event. State machine.
 */
public class ArrivalDetector {

    /**
     * UNKNOWN is the rest state; the two SYNCING states are entered by onDataUpdate on an edge and
     * left by updateUserStay once the server's last stay either confirms (DETECTED) or contradicts
     * it (back to UNKNOWN).
     */
    enum StayState {
        UNKNOWN,
        ARRIVAL_SYNCING,
        DEPARTURE_SYNCING,
        ARRIVAL_DETECTED,
        DEPARTURE_DETECTED
    }

    /**
     * Also tags every log line written by this class.
     */
    private static final String TAG = ArrivalDetector.class.getSimpleName();
    /**
     * Process-wide instance, created by the first init call only.
     */
    private static ArrivalDetector instance = null;
    /**
     * Static, so it is shared with every instance; counts repeated arrival events seen while in
     * ARRIVAL_DETECTED and is cleared by resetState, user-stay events and departures.
     */
    private static int flowCount = 0;

    /** Android context */
    private final Context context;
    /** Data runner */
    protected DataRunner runner;

    /** Account access */
    private AccountManager accountManager;

    /**
     * Guards the state machine and lastKnownStay across onDataUpdate and updateUserStay, which can
     * run on different threads (server callback versus observer notification).
     */
    private final Lock lock = new ReentrantLock();

    // data filter
    protected final String wildcard = ".*";
    /**
     * Full-match regular expressions applied to the place name and type in updateUserStay; the
     * default ".*" lets every name and type through, so by default only a missing place blocks the
     * user-stay callback.
     */
    protected String placeNamePattern = wildcard;
    protected String placeTypePattern = wildcard;
    // listener
    protected PositionListener realtimeListener = null;
    /**
     * Receives both the raw and the possibly shifted copy of each Location passed to onDataUpdate.
     */
    protected LocationChangeListener locationListener = null;
    protected AcxUserStayManager.AcxUserStayCallback userStayCallback = null;
    protected AcxLocationManager.AcxPotentialUserStayCallback potentialUserStayCallback = null;

    // current detector state
    private volatile StayState state = StayState.UNKNOWN;
    /**
     * Remembers the last edge actually announced to listeners, which lets a new arrival announce a
     * departure first when the previous announcement was an arrival.
     */
    private StayState lastState = StayState.UNKNOWN;

    /**
     * Edge guards: arrivalTriggered is cleared only by a departure event and departureTriggered
     * only by an arrival event, so each edge is announced once until the opposite edge arrives.
     */
    private volatile boolean arrivalTriggered = false;
    private volatile boolean departureTriggered = false;

    // last known userstay
    protected volatile UserStay lastKnownStay = null;
    // departure timestamp
    protected volatile long departureTimeMillis;

    // get last stay
    private Boolean gettingLastStay = false;
    /**
     * Counts fetch attempts since the last upload-success broadcast; it is incremented just before
     * each fetch and reset to 0 by uploadReceiver.
     */
    private int retryCount = 0;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the detector, so the
     * delayed fetch runs on that thread.
     */
    private Handler handler = new Handler();

    // constructor
    private ArrivalDetector(Context context, DataRunner runner) {
        this.context = context;
        this.runner = runner;
        accountManager = AccountManager.getInstance();
    }

    /**
     * Later calls are ignored, so the context and runner passed first stay in use for the life of
     * the process.
     */
    public static void init(Context context, DataRunner runner) {
        if (instance == null) {
            instance = new ArrivalDetector(context, runner);
        }
    }

    /**
     * Throws until init has been called at least once.
     */
    public static ArrivalDetector getInstance() {
        if (instance == null) {
            throw new IllegalStateException("not instantiated.");
        }
        return instance;
    }

    /**
     * Posts at most one pending fetch: gettingLastStay stays true from scheduling until the fetch
     * aborts, succeeds or fails, so uploads that complete in the meantime do not stack extra
     * queries.
     */
    private void scheduleLastStayFetch(final long delayInMillis) {
        synchronized (gettingLastStay) {
            if (!gettingLastStay) {
                gettingLastStay = true;
                Logger.logWithThread(TAG, "[rawdata][arrival] schedule get last user stay.");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryCount++;
                        fetchLastStay();
                    }
                }, delayInMillis);
            } else {
                Logger.logWithThread(TAG, "[rawdata][arrival] already getting last user stay.");
            }
        }
    }

    /**
     * Returns -1 on any failure reading the account, which fetchLastStay treats as a reason to
     * abort.
     */
    private long getUserId() {
        try {
            return accountManager.getAccount().getUserId();
        } catch (Exception ex) {
            Logger.logWithThread(TAG, "[account] get user ID error: " + ex.getMessage());
            return -1;
        }
    }

    /**
     * Returns an empty token on failure; only the user ID is checked by fetchLastStay, so the
     * request is still sent with that token.
     */
    private String getToken() {
        try {
            return accountManager.getAccount().getToken();
        } catch (Exception ex) {
            Logger.logWithThread(TAG, "[account] get token error: " + ex.getMessage());
            return "";
        }
    }

    /**
     * Runs on the handler thread; the server result arrives later through the callback, which
     * clears gettingLastStay in either outcome.
     */
    private void fetchLastStay() {
        synchronized (gettingLastStay) {
            Logger.logWithThread(TAG, "[rawdata][arrival] get last stay and update.");
            // get last userstay from server
            long ownerId = getUserId();
            String token = getToken();
            if (ownerId < 0) {
                Logger.logWithThread(TAG, "[rawdata,arrival,account] failed " +
                        "retrieving userId, abort.");
                // No request is pending, so a later fetch may be scheduled.
                gettingLastStay = false;
                return;
            }

            // Success forwards the stay to handleLastStayResponse; failure goes to
            // handleLastStayError, which may schedule another attempt.
            AcxServiceManager.AcxServerCallback<AcxUserStayInternal> callback =
                    new AcxServiceManager.AcxServerCallback<AcxUserStayInternal>() {
                        @Override
                        public void onSuccess(AcxUserStayInternal userStay) {
                            handleLastStayResponse(userStay);
                        }

                        @Override
                        public void onError(AcxError error) {
                            handleLastStayError(error.getMessage());
                        }
                    };
            UserStayApi.getLastUserStay(ownerId, token, callback);
        }
    }

    /* =============================  last stay query callback   ============================== */
    private void handleLastStayResponse(AcxUserStayInternal userStayInternal) {
        // Cleared first so a later broadcast can schedule a new fetch even if the response carries
        // no stay.
        gettingLastStay = false;

        if (userStayInternal != null) {

            // Converts the server model to the public UserStay used for comparisons, while the
            // internal form is kept for the user-stay callbacks.
            UserStay lastStay = UserStay.fromInternal(userStayInternal);

            // callback
            if (state == StayState.DEPARTURE_SYNCING && lastKnownStay != null) {
                // While waiting to confirm a departure, a stay that starts within 300 seconds of
                // the known one is the stay just left, so it is not passed on; any other stay is
                // treated as new and fed to the state machine.
                if (!isSameDetection(lastKnownStay, lastStay)) {
                    Logger.logWithThread(TAG, "[rawdata][arrival] handleGetLastUserStayResponse: a new userstay.");
                    updateUserStay(lastStay, userStayInternal);
                } else {
                    Logger.logWithThread(TAG, "[rawdata][arrival] handleGetLastUserStayResponse: not a new userstay.");
                }
            } else {
                // Every other case, including no known stay yet or any state other than
                // DEPARTURE_SYNCING, passes the stay on unconditionally.
                if (lastKnownStay == null)
                    Logger.logWithThread(TAG, "[rawdata][arrival] handleGetLastUserStayResponse: lastKnownUserStay is null.");
                else
                    Logger.logWithThread(TAG, "[rawdata][arrival] handleGetLastUserStayResponse: not DEPARUTRE_SYCN state.");
                updateUserStay(lastStay, userStayInternal);
            }
        } else {
            Logger.logWithThread(TAG, "[rawdata][arrival] handleGetLastUserStayResponse: lastUserStay is null or empty.");
        }
    }

    /**
     * Clears the in-flight flag before retrying, otherwise scheduleLastStayFetch would refuse the
     * retry.
     */
    private void handleLastStayError(String message) {
        Logger.logWithThread(TAG, "[rawdata][arrival] getUserStaysByStartTime, error=" + message);
        gettingLastStay = false;
        // Because retryCount is incremented before each fetch, a failing query is attempted at
        // most three times per upload broadcast: counts 1 and 2 retry after 60 seconds, count 3
        // stops.
        if (instance.retryCount < 3) {
            Logger.logWithThread(TAG, "[rawdata][arrival] retry.");
            scheduleLastStayFetch(60000);
        } else {
            Logger.logWithThread(TAG, "[rawdata][arrival] stop retrying.");
        }
    }

    /**
     * Feeds one server stay through the state machine under the lock, fires the user-stay
     * callbacks when the place filter allows it, and always ends by storing the stay as
     * lastKnownStay for the next comparison.
     */
    private void updateUserStay(final UserStay userStay, final AcxUserStayInternal userStayInternal) {

        // Clears the shared detectingPoi flag before taking the lock.
        MonitorFlags.detectingPoi.set(false);
        lock.lock();

        try {
            StringBuilder flows = new StringBuilder();
            boolean triggerListener = false;

            //check place filter
            Place place = userStay.getPlace();
            // The filter result only gates the listener calls; the state transitions below run
            // whether or not the place matches.
            if (place != null &&
                    matches(placeNamePattern, place.getName()) &&
                    matches(placeTypePattern, place.getType())) {
                triggerListener = true;
            }

            // With no stay known yet there is nothing to compare against, so the first stay may
            // notify directly and can only reset the state, never confirm it.
            if (lastKnownStay == null) {
                // 1-a. this is the very first user stay, trigger user stay callback.
                flows.append("N");
                if (triggerListener) {
                    notifyListeners(ApiEndpoints.USERSTAY_ENDPOINT, userStay, userStayInternal);
                    flows.append("1");
                }

                // 1-b. check the distance between arrival location and the user stay. Reset if distance < 480
                Coordinate arrLoc = ApiLogger.getArrivalLocation();
                if (arrLoc != null) {
                    // Centers are stored as integer degrees times one million; for example
                    // 25033964 becomes 25.033964 degrees.
                    double cenLat = (double) userStay.getCenterLatE6() / 1e6;
                    double cenLng = (double) userStay.getCenterLngE6() / 1e6;
                    // distanceBetween writes the distance in meters to results[0] and initial and
                    // final bearings to the next slots, so only the first entry is read here.
                    float[] results = new float[5];
                    Location.distanceBetween(arrLoc.getLatitude(), arrLoc.getLongitude(), cenLat, cenLng, results);
                    float distance = results[0];
                    // A stay whose center lies within 480 meters of the logged arrival location
                    // makes the pending arrival or departure obsolete, so the machine goes back to
                    // UNKNOWN and flowCount restarts.
                    if (distance < 480) {
                        resetState();
                    }
                } else {
                    Logger.logError(TAG, "arrival location is null when updating user stay");
                }
            } else {
                //determine arrival state
                flows.append("F");
                // Both comparisons return false when either stay is null; sameDetection compares
                // start timestamps only, samePlace compares place IDs.
                boolean sameDetection = isSameDetection(userStay, lastKnownStay);
                boolean samePlace = isSamePlace(userStay, lastKnownStay);

                // States other than the two SYNCING ones are left untouched here; only the
                // listener check below applies to them.
                if (state == StayState.ARRIVAL_SYNCING) {
                    // 2-a. in arrival detection
                    flows.append("A");
                    // A server stay starting within 300 seconds of the known one means no new stay
                    // has been recorded since the arrival, so the arrival is dropped back to
                    // UNKNOWN; a different start confirms it.
                    if (sameDetection) {
                        resetState();
                        flows.append("0");
                    } else {
                        // user stay is detected. switch state to ARRIVAL_DETECTED.
                        state = StayState.ARRIVAL_DETECTED;
                        flows.append("1");
                    }
                } else if (state == StayState.DEPARTURE_SYNCING) {
                    // 2-b. in departure detection
                    flows.append("D");
                    // Departure is confirmed when the server still reports the stay that was being
                    // left; any other stay means the user has settled somewhere new, so the state
                    // resets.
                    if (sameDetection) {
                        // user stay is detected. switch state to DEPARTURE_DETECTED.
                        state = StayState.DEPARTURE_DETECTED;
                        flows.append("0");
                    } else {
                        // reset state. this is a different user stay
                        resetState();
                        flows.append("1");
                    }
                }

                // 3. trigger userstay listener
                if (!(sameDetection && samePlace) && triggerListener && isAfterDeparture(userStay)) {
                    // Fires only when the stay differs in start time or in place, passes the
                    // name/type filter and does not start before the last departure; for example a
                    // stay with an unchanged start but a new place ID is still announced.
                    notifyListeners(ApiEndpoints.USERSTAY_ENDPOINT, userStay, userStayInternal);
                }
            }

            // save last known user stay
            lastKnownStay = userStay;
        } finally {
            // Released in finally so a listener throwing inside notifyListeners cannot leave the
            // lock held for onDataUpdate.
            lock.unlock();
        }
    }

    /**
     * flowCount is static, so this also clears the count for any other instance.
     */
    private void resetState() {
        state = StayState.UNKNOWN;
        flowCount = 0;
    }

    /* =============================  upload raw data receiver ============================== */

    private void registerUploadReceiver() {
        Logger.logWithThread(TAG, "[rawdata][arrival] register upload completed broadcast receiver.");
        // Registered only while arrival uploads are running; the receiver may unregister itself
        // once the upload window is nearly over.
        LocalBroadcastManager.getInstance(context).registerReceiver(
                uploadReceiver,
                new IntentFilter("com.ixnoria.sdk.storage.rawdata.UPLOAD_RAWDATA_SUCCESS")
        );
    }

    private void unregisterUploadReceiver() {
        Logger.logWithThread(TAG, "[rawdata][arrival] unregister upload success broadcast receiver.");
        LocalBroadcastManager.getInstance(context).unregisterReceiver(
                uploadReceiver
        );
    }

    /**
     * Total arrival upload window in milliseconds, 600000 ms = 10 minutes, measured on the
     * elapsedRealtime clock.
     */
    private final long uploadWindowMillis = 600000;
    /**
     * Spacing between scheduled uploads, 180000 ms = 3 minutes.
     */
    private final long uploadIntervalMillis = 180000;
    /**
     * Start of the current arrival upload window on the elapsedRealtime clock, or -1 when none is
     * running; this is the on/off switch checked by startArrivalUpload and stopArrivalUpload.
     */
    private long uploadStartMillis = -1;

    private void startArrivalUpload() {

        // Repeated arrival events while a window is open do not restart the schedule or register
        // the receiver twice.
        if (uploadStartMillis < 0) {
            Logger.logWithThread(TAG, "[rawdata][arrival] Start arrival upload.");

            uploadStartMillis = SystemClock.elapsedRealtime();
            // The first upload is due 180000 - 45000 = 135000 ms after the start, and later ones
            // every 180000 ms until the end time 600000 ms after the start.
            long startTimeInMillis = SystemClock.elapsedRealtime() + uploadIntervalMillis - 45000;
            long intervalInMillis = uploadIntervalMillis;
            long endTimeInMillis = SystemClock.elapsedRealtime() + uploadWindowMillis;

            UploadScheduler scheduler = UploadScheduler.getInstance();
            TimeRangeQuery request = new TimeRangeQuery.TimeRangeQueryBuilder()
                    .setCallerType(UploadScheduler.UploadTrigger.PLACE_ARRIVAL)
                    .setLowPower()
                    .setForced()
                    .setStartTime(startTimeInMillis)
                    .setInterval(intervalInMillis)
                    .setEndTime(endTimeInMillis)
                    .build();
            // A forced, low-power upload tagged as triggered by a place arrival.
            scheduler.scheduleRepeatingUpload(
                    request
            );
            // Registered after scheduling so that each upload's completion broadcast leads to a
            // last-stay query.
            registerUploadReceiver();
        } else {
            Logger.logWithThread(TAG, "[rawdata][arrival] Start arrival upload, already started.");
        }
    }

    /**
     * Called on every departure event; the -1 check makes repeated calls harmless.
     */
    private void stopArrivalUpload() {
        if (uploadStartMillis >= 0) {
            Logger.logWithThread(TAG, "[rawdata][arrival] Stop arrival upload.");
            unregisterUploadReceiver();
            uploadStartMillis = -1;

            // cancel arrival/departure upload
            UploadScheduler scheduler = UploadScheduler.getInstance();
            // Cancels the repeating upload scheduled by startArrivalUpload.
            scheduler.cancelRepeatingUpload();
        } else {
            Logger.logWithThread(TAG, "[rawdata][arrival] Stop arrival upload, already stopped.");
        }
    }

    /**
     * Reacts to each upload broadcast sent while arrival uploads are running, turning a completed
     * upload into a delayed last-stay query.
     */
    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "result" extra reports whether data was actually uploaded; any other value skips
            // the query.
            String result = intent.getExtras().getString("result");
            // A completed upload gives the following query a fresh set of three attempts.
            instance.retryCount = 0;
            // The query waits 60 seconds, presumably so the server has the uploaded data processed
            // first.
            if (result.equals("upload")) {
                Logger.logWithThread(TAG, "[rawdata][arrival] upload and trigger success, get last stays.");
                scheduleLastStayFetch(60000);
            } else {
                Logger.logWithThread(TAG, "[rawdata][arrival] no need to get last stays.");
            }

            // stop receiver if there is no need to get last stays anymore.
            long stopTimeInMillis = uploadStartMillis + uploadWindowMillis;
            long nextUploadTimeInMillis = SystemClock.elapsedRealtime() + uploadIntervalMillis;
            // Stops listening when fewer than one interval remains in the window: with the window
            // started at 0 and a broadcast at 450000 ms, 600000 < 630000 unregisters; at 300000
            // ms, 600000 < 480000 is false, so the receiver stays.
            if (stopTimeInMillis < nextUploadTimeInMillis) {
                Logger.logWithThread(TAG, "[rawdata][arrival] stop getting last stay after upload.");
                unregisterUploadReceiver();
            } else {
                Logger.logWithThread(TAG, "[rawdata][arrival] get last stay after next upload.");
            }
        }
    };

    /* =============================  on data callback ============================== */

    protected void onDataUpdate(Object data) {

        // Place events drive the state machine; Location objects are only relayed to
        // locationListener; any other payload is ignored.
        if (data instanceof EventPayload) {

            Logger.writeLog(TAG, "[internalUpdate] data instanceof ALData");
            EventPayload payload = (EventPayload) data;
            // Only PLACE payloads carry a state change, so other event types return before the
            // lock is taken.
            if (payload.type != EventType.PLACE) {
                Logger.logWithThread(TAG, "[internal] internalUpdate: skip, payload.type=" +
                        payload.type.name());
                return;
            }

            // Taken before the try so the finally block only ever unlocks a lock this thread
            // holds.
            lock.lock();

            boolean onArrivalTriggered = false;
            boolean onDepartureTriggered = false;
            boolean onUserStayTriggered = false;

            // The shared goodPointsCluster flag picks the edge: true means arrival, false means
            // departure.
            if (MonitorFlags.goodPointsCluster.get()) {
                onArrivalTriggered = true;
                onDepartureTriggered = false;
            } else {
                onArrivalTriggered = false;
                onDepartureTriggered = true;
            }
            // An updateUserStay flag overrides both edges, so the event only clears flowCount and
            // changes no state.
            if (MonitorFlags.updateUserStay.get()) {
                onArrivalTriggered = false;
                onDepartureTriggered = false;
                onUserStayTriggered = true;
            }

            Logger.logWithThread(TAG, "[internal] internalUpdate: state=" + state);
            Logger.logWithThread(TAG, String.format("[internal] triggerArrival=%b triggerDeparture=%b triggerUserStay=%b",
                    onArrivalTriggered, onDepartureTriggered, onUserStayTriggered));
            Logger.logWithThread(TAG, String.format("[internal] onArrivalTriggered=%b onDepartureTriggered=%b",
                    arrivalTriggered, departureTriggered));

            try {
                // state machine
                StringBuilder flows = new StringBuilder();
                // The branches are exclusive: user stay first, then arrival, then departure,
                // matching how the flags were combined above.
                if (onUserStayTriggered) {
                    // 0-a. user stay.
                    flows.append("U");
                    flowCount = 0;
                } else if (onArrivalTriggered && !onDepartureTriggered) {
                    // 0-a. arrival.
                    flows.append("A");
                    departureTriggered = false;
                    // A repeated arrival while already arriving does not notify again; once
                    // detected, the third repeat resets to UNKNOWN so the next arrival event
                    // starts a fresh detection.
                    if (state == StayState.ARRIVAL_DETECTED || state == StayState.ARRIVAL_SYNCING) {
                        // 0-a-i. already in arrival. arrival is triggered before. --> update state machine.
                        flows.append(new StringBuilder("0 [").append(flowCount).append("]").toString());
                        if (state == StayState.ARRIVAL_DETECTED) {
                            // stay in ARRIVAL_DETECTED state for 3 arrivals, then reset
                            // to detect a new stay
                            flowCount++;
                            // Example: from ARRIVAL_DETECTED with flowCount 0, arrival events
                            // raise it to 1, 2, then 3, and the third resets the state.
                            if (flowCount >= 3) {
                                resetState();
                            }
                        }
                    } else {
                        // 0-a-ii. a new stay detected, enter syncing state
                        state = StayState.ARRIVAL_SYNCING;
                        // arrivalTriggered stops a second announcement when the state was reset
                        // (for example by flowCount or a nearby stay) without a departure in
                        // between.
                        if (!arrivalTriggered) {
                            // 0-a-iii. enter arrival, realtime listener callback
                            if (lastState == StayState.ARRIVAL_DETECTED) {
                                // If the last announced edge was an arrival, a departure is
                                // announced first so listeners see the edges alternate.
                                notifyListeners(ApiEndpoints.DEPARTURE_ENDPOINT, null, null);
                                Logger.writeLog(TAG,
                                        new StringBuilder().append("arrival: ").append(onArrivalTriggered)
                                                .append(", departure: ").append(true)
                                                .append(" (match)")
                                                .append(", stay: ").append(onUserStayTriggered)
                                                .toString());
                            }
                            notifyListeners(ApiEndpoints.ARRIVAL_ENDPOINT, null, null);
                            lastState = StayState.ARRIVAL_DETECTED;
                            arrivalTriggered = true;
                            flows.append("T");
                        }
                        // 0-a-iv. arrival upload and listen to upload success broadcast.
                        Logger.writeLog(TAG, "[rawdata][realtime] ENTER, schedule a raw data upload.");
                        // With uploads limited to Wi-Fi, no arrival upload window opens, so no
                        // broadcast and no last-stay query follow this arrival.
                        if (!MonitorFlags.uploadRawDataOnlyOnWifi) {
                            startArrivalUpload();
                        } else {
                            Logger.writeLog(TAG, "[rawdata,wifionly] skip, no upload on arrival.");
                        }
                    }
                } else if (onDepartureTriggered && !onArrivalTriggered) {
                    // 0-b. departure.
                    flows.append("D");
                    // Clearing the arrival guard lets the next arrival be announced.
                    arrivalTriggered = false;
                    flowCount = 0;
                    // 0-b-i. stop arrival upload and listen to upload broadcast.
                    if (!MonitorFlags.uploadRawDataOnlyOnWifi) {
                        // Skipped in Wi-Fi-only mode because no window was opened on arrival.
                        stopArrivalUpload();
                    }
                    // Repeated departure events while already departing leave the state and
                    // listeners untouched.
                    if (state == StayState.DEPARTURE_DETECTED || state == StayState.DEPARTURE_SYNCING) {
                        // 0-b-ii. already in departure. not need to update state machine.
                        flows.append("0");
                    } else {
                        // 0-b-iii. a new stay detected, enter DEPARTURE_SYNCING state.
                        state = StayState.DEPARTURE_SYNCING;
                        if (!departureTriggered) {
                            // 0-a-iv. enter departure, realtime listener callback
                            notifyListeners(ApiEndpoints.DEPARTURE_ENDPOINT, null, null);
                            // departureTimeMillis is wall-clock milliseconds while stay timestamps
                            // are in seconds; isAfterDeparture converts between them.
                            lastState = StayState.DEPARTURE_DETECTED;
                            departureTriggered = true;
                            flows.append("T");
                            // 0-a-v. save last departure timestamp
                            // userstay updated before this time will not trigger
                            // user stay callback
                            departureTimeMillis = System.currentTimeMillis();
                        }
                        flows.append("1");
                    }
                }
            } finally {
                lock.unlock();
            }
        } else if (data instanceof Location) {
            Logger.writeLog(TAG, "[internalUpdate] data instanceof Location");
            if (locationListener != null) {
                Location originalLocation = (Location) data;
                // Copies the fix so the coordinate change below affects only the second argument
                // passed to the listener.
                Location location = new Location(originalLocation);
                double latitude = originalLocation.getLatitude();
                double longitude = originalLocation.getLongitude();
                try {
                    // Applies only in fast mode and only to fixes with latitude strictly between
                    // 30 and 50 and longitude strictly between 105 and 125.
                    if (Config.fastMode
                            && latitude < 50.0 && latitude > 30.0
                            && longitude < 125.0 && longitude > 105.0) {
                        // No offset is known, so the copy keeps the original position.
                        double[] ret = {longitude, latitude};
                        double longitude_offset = ret[0];
                        double latitude_offset = ret[1];
                        location.setLatitude(latitude_offset);
                        location.setLongitude(longitude_offset);
                        Logger.writeLog(TAG, "location shift: "
                                + latitude + "," + longitude
                                + " => " + latitude_offset + "," + longitude_offset);
                    }
                } catch (Exception ex) {
                    Logger.writeLog(TAG, ex.getMessage());
                } finally {
                    // In finally, so the listener receives both locations even if the coordinate
                    // change throws.
                    locationListener.onLocationChanged(originalLocation, location);
                }
            }
        }
    }

    /**
     * Compare two UserStay.
     *
     * @return true if firstStay and secondStay are the same user stay, detected at similar time.
     */
    private boolean isSameDetection(UserStay firstStay, UserStay secondStay) {
        // Two stays count as the same detection only when both exist and their start timestamps
        // are under 300 seconds apart; place is not compared.
        if (firstStay != null && secondStay != null) {
            return isCloseInTime(firstStay, secondStay);
        } else {
            return false;
        }
    }

    /**
     * False when either stay or either place is missing; otherwise compares place IDs with ==.
     */
    private boolean isSamePlace(UserStay firstStay, UserStay secondStay) {
        if (firstStay != null && secondStay != null) {
            if (firstStay.getPlace() != null && secondStay.getPlace() != null &&
                    firstStay.getPlace().getId() == secondStay.getPlace().getId()) {
                return true;
            } else
                return false;
        } else {
            return false;
        }
    }

    /**
     * Example: departureTimeMillis 90500 gives 90.5 seconds, so a stay stamped 90 is rejected and
     * one stamped 91 passes; before any departure the field is 0, so every stay with a
     * non-negative timestamp passes.
     */
    private boolean isAfterDeparture(UserStay stay) {
        // stay.timestamp: seconds
        // departureTimestamp: millis
        if (stay.getTimestamp() >= departureTimeMillis / 1000.0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if two UserStay has the same start time, within 5 minutes.
     */
    private boolean isCloseInTime(UserStay firstStay, UserStay secondStay) {
        // Example: timestamps 1000 and 1299 are the same detection, 1000 and 1300 are not.
        if (Math.abs(firstStay.getTimestamp() - secondStay.getTimestamp()) < 300) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Notify all registered listeners. Data callback happen here.
     */
    private void notifyListeners(
            ApiEndpoints endpoint,
            UserStay detection,
            AcxUserStayInternal userStayInternal
    ) {
        // Every endpoint starts from the logged arrival location; a missing one, or one within
        // 0.000001 degrees of 0,0 in both axes, is replaced by the fallback location.
        Coordinate loc = ApiLogger.getArrivalLocation();
        if (loc == null || (Math.abs(loc.getLatitude()) < 0.000001 && Math.abs(loc.getLongitude()) < 0.000001)) {
            // fall back to default location
            loc = ApiLogger.getFallbackLocation();
        }

        // Arrival goes to the position listener, the potential-stay callback, the internal
        // broadcaster and the API event log.
        if (endpoint == ApiEndpoints.ARRIVAL_ENDPOINT) {
            Logger.logWithThread(TAG, "[realtime] arrival.");
            if (realtimeListener != null) {
                realtimeListener.onPositionChanged(loc.getLatitude(), loc.getLongitude());
            }

            if (potentialUserStayCallback != null) {
                potentialUserStayCallback.onArrival(
                        loc.getLatitude(), loc.getLongitude());
            }

            // internal callback
            UserStayBroadcaster.getInstance().sendUserStartStart(loc.getLatitude(), loc.getLongitude());

            ApiLogger.logEvent(System.currentTimeMillis(), ApiEndpoints.ARRIVAL_ENDPOINT);

        } else if (endpoint == ApiEndpoints.DEPARTURE_ENDPOINT) {
            Logger.logWithThread(TAG, "[realtime] departure.");
            // update location to last user stay center
            UserStay lastUserStay = lastKnownStay;
            // Departure reports the center of the last known stay when one exists, writing it into
            // the location object obtained above.
            if (lastUserStay != null) {
                loc.setLatitude((double) lastUserStay.getCenterLatE6() / 1e6);
                loc.setLongitude((double) lastUserStay.getCenterLngE6() / 1e6);
            }

            if (realtimeListener != null) {
                realtimeListener.onPositionStable(loc.getLatitude(), loc.getLongitude());
            }

            if (potentialUserStayCallback != null) {
                potentialUserStayCallback.onDeparture(
                        loc.getLatitude(), loc.getLongitude());
            }

            // internal callback
            UserStayBroadcaster.getInstance().sendUserStayEnd(loc.getLatitude(), loc.getLongitude());

            ApiLogger.logEvent(System.currentTimeMillis(), ApiEndpoints.DEPARTURE_ENDPOINT);

        } else if (endpoint == ApiEndpoints.USERSTAY_ENDPOINT) {
            // Only updateUserStay reaches this branch, with a non-null stay and internal model;
            // its place filter also guarantees a non-null place for the log entry below.
            Logger.logWithThread(TAG, "[realtime] update userstay.");

            if (realtimeListener != null) {
                realtimeListener.onStatusChanged(detection);
            }

            if (userStayCallback != null) {
                // Public callbacks and the broadcaster get the stay from the internal model, while
                // the realtime listener gets the converted UserStay.
                userStayCallback.onUserStayUpdate(userStayInternal.getStay());
            }

            UserStayBroadcaster.getInstance().sendUserStay(userStayInternal.getStay());

            // log
            ApiLogger.logEvent(System.currentTimeMillis(), ApiEndpoints.USERSTAY_ENDPOINT,
                    detection.getDuration() + "," + detection.getPlace().getId());
        }
    }

    /**
     * Pattern.matches compiles the pattern on each call and requires the whole input to match, not
     * just a part of it.
     */
    private boolean matches(String pattern, String input) {
        return Pattern.matches(pattern, input);
    }
}

/*
 * Runs as a sticky Android service that owns a worker looper thread and the GPS, network and
 * passive location listeners. onCreate starts the worker and schedules controllerTick, which
 * reruns the controller every base interval, and alarm intents run it at once. GPS registration
 * follows the static ClientState in gpsState, and hot-GPS and auto-checkin windows change its
 * sampling rate for a while. Other threads reach the worker through Message codes or posted
 * Runnables. Location callbacks arrive on the main looper, and the newest fixes are kept per
 * provider. shutdown undoes this setup.
 */
package com.ixnoria.context.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.ixnoria.context.core.SdkInfo.ClientState;
import com.ixnoria.context.internal.DeviceMonitor;
import com.ixnoria.context.internal.EventManager;
import com.ixnoria.context.internal.Logger;
import com.ixnoria.context.internal.UploadScheduler;
import com.ixnoria.context.internal.WifiScanManager;

import java.util.HashMap;

import org.json.JSONException;

/**
 * The background service: it owns the worker thread that runs the controller and processes the
 * location fixes, the location listeners and the GPS state.
 */
public class AcxCoreService extends Service {
    private static final String TAG = AcxCoreService.class.getSimpleName();

    public enum ProviderType { GPS, NETWORK, PASSIVE, EXTERNAL }

    /**
     * Static, so the state outlives one service instance within the process; onCreate reapplies it
     * with force to rebuild the GPS registration.
     */
    private static volatile ClientState gpsState = Config.defaultState;

    public Context appContext;
    public long stateTimestamp = 0;
    /**
     * True only after a GPS requestLocationUpdates call has succeeded; every removeUpdates of the
     * GPS listener here clears it.
     */
    boolean gpsRegistered = false;
    long gpsRegisteredTime = 0;
    /**
     * Newest fix from any provider; written by recordLocation and compared by
     * isSameAsLastLocation.
     */
    Location lastKnownLocation = null;
    AutoCheckinLocationListener gpsListener;
    AutoCheckinLocationListener networkListener;
    AutoCheckinLocationListener passiveListener;
    AlarmHandler controller;
    WifiScanManager wifiScanManager;
    LocationVisitTracker visitTracker = new LocationVisitTracker();

    private LocationManager locationManager;
    private WorkerThreads.WorkerThread workerThread;
    private ArrivalDetector arrivalDetector;
    private final HashMap<String, Location> lastLocations = new HashMap<String, Location>();
    private boolean networkRegistered = false;
    private boolean autoCheckin = false;
    private boolean autoCheckinTriggerBackend = false;
    private long hotGpsOffTime = 0;
    private long lastGpsDataTime = 0;
    private long lastUploadTime = 0;
    private long lastWakeupTime = 0;
    private long lastGpsOffTime = 0;
    /**
     * -1 means no speed is recorded; setClientState resets it each time GPS is turned off.
     */
    private float maxWakeupSpeed = -1;
    private boolean firstGpsWake = false;

    /** Runs the controller every Config.baseIntervalMs while MonitorFlags.shouldRunController() holds. */
    private final Runnable controllerTick = new Runnable() {
        @Override
        public void run() {
            if (MonitorFlags.shouldRunController()) {
                runController();
            }
            // Reposts itself even when the controller is skipped, so the tick keeps running until
            // shutdown removes it.
            workerThread.handler.postDelayed(this, Config.baseIntervalMs);
        }
    };

    private final Runnable stopAutoCheckin = new Runnable() {
        @Override
        public void run() {
            stopAutoCheckinImpl(false);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logWithThread(TAG, "[service] create.");
        appContext = getApplicationContext();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        CoreServiceManager.getInstance().setCoreService(this);
        AcxBroadcastReceiver.setService(this);
        MonitorFlags.resetAllFlags(this);
        UploadScheduler.start(appContext);
        DeviceMonitor.init(appContext);
        EventManager.init(appContext);
        DeviceMonitor.getInstance().startMonitoring();

        workerThread = new WorkerThreads.WorkerThread(this);
        workerThread.start();
        // The handler is created on the worker thread itself, so this spins until it exists; every
        // later sendToWorker and post relies on it.
        while (workerThread.handler == null) {
            Thread.yield();
        }
        Message createController = new Message();
        createController.what = 3;
        // It is sent now, while controllerTick is posted with a delay of Config.baseIntervalMs on
        // the same handler, so the worker handles message 3 before the first tick.
        sendToWorker(createController);

        arrivalDetector = ArrivalDetector.getInstance(this);
        arrivalDetector.addObserver(ObserverHub.getInstance());
        wifiScanManager = WifiScanManager.getOrCreate(appContext, this);

        gpsListener = createListener(ProviderType.GPS);
        networkListener = createListener(ProviderType.NETWORK);
        passiveListener = createListener(ProviderType.PASSIVE);
        // The passive listener stays registered with interval 0 for the whole life of the service;
        // GPS and network are registered on demand.
        requestUpdates(LocationManager.PASSIVE_PROVIDER, 0, passiveListener);
        // Forced so the GPS registration matches the state even when gpsState is unchanged from a
        // previous instance.
        setClientState(gpsState, true);
        workerThread.handler.postDelayed(controllerTick, Config.baseIntervalMs);
    }

    private AutoCheckinLocationListener createListener(ProviderType type) {
        AutoCheckinLocationListener listener = new AutoCheckinLocationListener(this);
        listener.setListenerType(type);
        return listener;
    }

    /**
     * The repeating alarm starts the service with the extra "action" = 2 to run the controller.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart can deliver a null intent, hence the null check; any other action
        // value is ignored.
        if (intent != null && intent.getIntExtra("action", 0) == 2) {
            Logger.logWithThread(TAG, "[service] alarm, run controller.");
            runControllerNow();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Unregisters the listeners, stops the controller and the worker, saves the flags and stops
     * the upload manager.
     */
    void shutdown() {
        Logger.logWithThread(TAG, "[service] shutdown.");
        locationManager.removeUpdates(gpsListener);
        locationManager.removeUpdates(networkListener);
        locationManager.removeUpdates(passiveListener);
        gpsRegistered = false;
        networkRegistered = false;
        // This removal runs on the calling thread, so a tick already running may post itself
        // again, but quitSafely then drops delayed messages.
        workerThread.handler.removeCallbacks(controllerTick);
        workerThread.handler.post(new Runnable() {
            @Override
            public void run() {
                if (controller != null) {
                    // The controller is stopped on the worker thread, the same thread that runs
                    // it.
                    controller.onStop();
                }
                // quitSafely still processes messages that are already due, then ends the looper
                // so the thread can exit.
                Looper.myLooper().quitSafely();
            }
        });
        try {
            // Waits at most 5000 ms; the steps below run even if the worker has not finished.
            workerThread.join(5000);
        } catch (InterruptedException e) {
            Logger.logError(TAG, "[service] interrupted while stopping the worker.");
        }
        MonitorFlags.saveFlags(this);
        DeviceMonitor.getInstance().stopMonitoring();
        UploadScheduler.stop();
        AcxBroadcastReceiver.setService(null);
    }

    public static ClientState getGpsState() {
        return gpsState;
    }

    /**
     * Changes the GPS state: the GPS listener is on in WAKEUP, WALK, ON2, ON and HOT and off in
     * the other states. Keeps the off and wake-up times; entering WAKEUP makes the next GPS fix
     * the first one after wake-up.
     */
    public synchronized void setClientState(ClientState state, boolean force) {
        ClientState previous = gpsState;
        // An unforced call with the current state does nothing; a forced call reapplies the
        // registration, as onCreate and stopAutoCheckinImpl do.
        if (state == previous && !force) {
            return;
        }
        gpsState = state;
        long now = System.currentTimeMillis();
        Logger.writeLog(TAG, "[gps] state " + previous + " => " + state);
        if (state == ClientState.WAKEUP) {
            firstGpsWake = true;
        }
        // States are compared by value: any state whose value is at least WALK's turns GPS on.
        boolean gpsOn = state.getValue() >= ClientState.WALK.getValue();
        if (gpsOn) {
            if (!gpsRegistered) {
                // Only a switch from unregistered to registered counts as a wake-up; moving
                // between two on states keeps the earlier time.
                lastWakeupTime = now;
            }
            // Runs even when GPS is already registered and registers the same listener again at
            // Config.sampleDelayMs, which LocationManager treats as replacing the earlier request.
            requestGps(Config.sampleDelayMs);
        } else {
            if (gpsRegistered) {
                lastGpsOffTime = now;
            }
            maxWakeupSpeed = -1;
            locationManager.removeUpdates(gpsListener);
            gpsRegistered = false;
        }
    }

    private void requestGps(long intervalMs) {
        // gpsRegistered and gpsRegisteredTime change only on success; a failed request leaves the
        // previous flag as it was.
        if (requestUpdates(LocationManager.GPS_PROVIDER, intervalMs, gpsListener)) {
            gpsRegistered = true;
            gpsRegisteredTime = System.currentTimeMillis();
        }
    }

    private boolean requestUpdates(String provider, long intervalMs, AutoCheckinLocationListener listener) {
        try {
            // Minimum distance is 0 and the looper is the main one, so callbacks arrive on the
            // main thread, not on the worker, with no distance filter.
            locationManager.requestLocationUpdates(provider, intervalMs, 0, listener, Looper.getMainLooper());
            return true;
        } catch (SecurityException | IllegalArgumentException e) {
            Logger.logError(TAG, "[gps] cannot request " + provider + " updates: " + e.getMessage());
            return false;
        }
    }

    /**
     * The watchdog tick: GPS stays registered only in the states that use it.
     */
    void turnOffGpsWhenIdle() {
        // Uses the same WALK threshold as setClientState, so it removes a GPS registration that a
        // direct requestGps call left on in a lower state.
        if (gpsRegistered && gpsState.getValue() < ClientState.WALK.getValue()) {
            Logger.writeLog(TAG, "[gps] idle, turn GPS off.");
            locationManager.removeUpdates(gpsListener);
            gpsRegistered = false;
            lastGpsOffTime = System.currentTimeMillis();
        }
    }

    long getHotGpsOffTime() {
        return hotGpsOffTime;
    }

    void sendHotGpsOff() {
        Message message = new Message();
        message.what = 7;
        sendToWorker(message);
    }

    /**
     * On arrival: GPS at the sample delay for a minute.
     */
    void startGpsHotForAWhile() {
        Message message = new Message();
        message.what = 6;
        Bundle data = new Bundle();
        data.putLong("hot_gps_sample_rate", Config.sampleDelayMs);
        data.putLong("hot_gps_duration", Config.doubleBaseMs);
        message.setData(data);
        sendToWorker(message);
    }

    void startHotGpsImpl(long sampleRateMs, long durationMs) {
        // Example: with now at 100000 ms and a duration of 60000 ms, the window ends at 160000 ms,
        // read through getHotGpsOffTime.
        hotGpsOffTime = System.currentTimeMillis() + durationMs;
        setClientState(ClientState.HOT, false);
        // Runs after setClientState, whose own requestGps used Config.sampleDelayMs, so the hot
        // rate given here is the one that stays.
        requestGps(sampleRateMs);
    }

    void stopHotGpsImpl() {
        // Only HOT is left; any other state is kept as it is.
        if (gpsState == ClientState.HOT) {
            setClientState(ClientState.ON, false);
        }
    }

    /**
     * Samples GPS at the given rate for the given time; then stopAutoCheckinImpl uploads the raw
     * data when the backend trigger was asked.
     */
    void startAutoCheckinImpl(long sampleRateMs, long durationMs, boolean triggerBackend) {
        autoCheckin = true;
        autoCheckinTriggerBackend = triggerBackend;
        requestGps(sampleRateMs);
        // Removing first means a second call restarts the window instead of leaving two pending
        // stops.
        workerThread.handler.removeCallbacks(stopAutoCheckin);
        workerThread.handler.postDelayed(stopAutoCheckin, durationMs);
    }

    void stopAutoCheckinImpl(boolean forced) {
        // Keeps a second stop, from the timer or from a forced call, from doing the work twice.
        if (!autoCheckin) {
            return;
        }
        autoCheckin = false;
        workerThread.handler.removeCallbacks(stopAutoCheckin);
        // Reapplying the current state with force replaces the auto-checkin rate with the state's
        // own registration, or removes GPS if the state keeps it off.
        setClientState(gpsState, true);
        // A forced stop never uploads, and isStarted keeps the upload from reaching a scheduler
        // that has already been stopped.
        if (!forced && autoCheckinTriggerBackend && UploadScheduler.isStarted()) {
            UploadScheduler.getInstance().upload(UploadScheduler.UploadTrigger.APPLICATION, true, false, null);
        }
    }

    long getLastGpsDataTime() {
        return lastGpsDataTime;
    }

    void setLastGpsDateTime(long time) {
        lastGpsDataTime = time;
    }

    long getLastUploadTime() {
        return lastUploadTime;
    }

    void setLastUploadTime(long time) {
        lastUploadTime = time;
    }

    long getLastWakeupTime() {
        return lastWakeupTime;
    }

    void setLastWakeupTime(long time) {
        lastWakeupTime = time;
    }

    long getLastGpsOffTime() {
        return lastGpsOffTime;
    }

    long getLastOffTime() {
        return lastGpsOffTime;
    }

    float getMaxWakeupSpeed() {
        return maxWakeupSpeed;
    }

    void setMaxWakeupSpeed(float speed) {
        maxWakeupSpeed = speed;
    }

    boolean isFirstGpsWake() {
        return firstGpsWake;
    }

    void setFirstGpsWake(boolean first) {
        firstGpsWake = first;
    }

    void onGpsData() {
        stateTimestamp = System.currentTimeMillis();
    }

    boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Metres from the fix to the last network fix, 0 without one.
     */
    float distanceToNetworkLocation(Location location) {
        Location network = getLastLocationFor(LocationManager.NETWORK_PROVIDER);
        // Returns 0 both when there is no network fix and when the two fixes are at the same
        // point.
        return network == null ? 0 : location.distanceTo(network);
    }

    void refreshNetworkLocation() {
        requestSingleUpdate(LocationManager.NETWORK_PROVIDER, networkListener);
    }

    @SuppressWarnings("deprecation")
    private void requestSingleUpdate(String provider, AutoCheckinLocationListener listener) {
        try {
            locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            Logger.logError(TAG, "[location] cannot request a " + provider + " fix: " + e.getMessage());
        }
    }

    /**
     * Registers GPS again when it is on but has given no fix for Config.staleTimeoutMs.
     */
    void refreshGpsIfStale(long now) {
        // Counts from the later of the last fix and the registration, so a fix older than a new
        // registration does not shorten the timeout: registered at 50000 ms with the last fix at
        // 20000 ms, the timeout runs from 50000 ms.
        if (gpsRegistered && now - Math.max(lastGpsDataTime, gpsRegisteredTime) > Config.staleTimeoutMs) {
            Logger.writeLog(TAG, "[gps] stale, register again.");
            locationManager.removeUpdates(gpsListener);
            requestGps(Config.sampleDelayMs);
        }
    }

    void requestGpsFix() {
        requestSingleUpdate(LocationManager.GPS_PROVIDER, gpsListener);
    }

    public void runControllerNow() {
        // Posted, so the controller always runs on the worker thread whatever thread calls this.
        workerThread.handler.post(new Runnable() {
            @Override
            public void run() {
                runController();
            }
        });
    }

    private void runController() {
        // The null check means a tick or an alarm that comes before the controller exists does
        // nothing.
        if (controller != null) {
            controller.run();
        }
    }

    public void gpsOneHeartBeat() {
        refreshGpsIfStale(System.currentTimeMillis());
    }

    /**
     * Records the last known location again, as a timer row.
     */
    public void getLastKnownLocationForRecord(boolean fromTimer) throws JSONException {
        // Does nothing until a first fix has been recorded.
        if (lastKnownLocation != null) {
            arrivalDetector.processLocation(lastKnownLocation, fromTimer);
        }
    }

    public boolean isNetworkRegistered() {
        return networkRegistered;
    }

    public void startNetworkLocation() {
        networkRegistered = requestUpdates(LocationManager.NETWORK_PROVIDER, Config.longIntervalMs, networkListener);
    }

    public void clearNetworkListener() {
        locationManager.removeUpdates(networkListener);
        networkRegistered = false;
    }

    synchronized boolean isSameAsLastLocation(Location location) {
        Location last = lastKnownLocation;
        // Time, latitude and longitude must be exactly equal; the provider is not compared, so an
        // equal fix from another provider also counts as the same.
        return last != null && last.getTime() == location.getTime()
                && last.getLatitude() == location.getLatitude()
                && last.getLongitude() == location.getLongitude();
    }

    /**
     * Keeps the fix as the last location, overall and for its provider.
     */
    synchronized void recordLocation(Location location) {
        lastLocations.put(location.getProvider(), location);
        lastKnownLocation = location;
    }

    /**
     * Feeds a fix to the arrival detector, on the worker thread.
     */
    void insertLocation(Location location, boolean fromTimer) throws JSONException {
        arrivalDetector.processLocation(location, fromTimer);
    }

    Location getLastLocation() {
        return lastKnownLocation;
    }

    synchronized Location getLastLocationFor(String provider) {
        return lastLocations.get(provider);
    }

    void sendToWorker(Message message) {
        workerThread.handler.sendMessage(message);
    }

    void logLocationProviders() {
        Logger.writeLog(TAG, "[location] providers enabled: " + locationManager.getProviders(true));
    }

    /**
     * New Wi-Fi scan results: the worker processes them with the GPS state.
     */
    public void requestStateCheck() {
        Message message = new Message();
        message.what = 8;
        sendToWorker(message);
    }

    LocationManager getLocationManager() {
        return locationManager;
    }
}

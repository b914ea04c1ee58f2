/*
 * Process-wide singleton that builds and wires the library: its constructor sets up the preference
 * store, account manager, HTTP domain, logging and the stay and motion observers on the
 * ObserverHub, and resumes the core service when the user is signed in and the service is enabled.
 * The server domain is saved in default shared preferences, and a domain that differs from the
 * saved one on construction signs the user out. Sign-in and sign-out call UserAuthApi and then
 * update AccountManager locally. Start and stop set the started flag and the saved enabled state
 * under the lock, then start or stop the service, add or clear observers and set or cancel the
 * alarm on a new thread.
 */
package com.ixnoria.context.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.ixnoria.context.api.AcxLocationManager;
import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.AcxUserStayManager;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.internal.AcxDomain;
import com.ixnoria.context.api.model.internal.Account;
import com.ixnoria.context.api.model.internal.UserSession;
import com.ixnoria.context.internal.DataRunner;
import com.ixnoria.context.internal.DeviceUpdater;
import com.ixnoria.context.internal.EventManager;
import com.ixnoria.context.internal.HttpConnectionManager;
import com.ixnoria.context.internal.LocationChangeListener;
import com.ixnoria.context.internal.LogPostManager;
import com.ixnoria.context.internal.Logger;
import com.ixnoria.context.internal.MotionStateObserver;
import com.ixnoria.context.internal.AlohaNetwork;
import com.ixnoria.context.internal.Preconditions;
import com.ixnoria.context.internal.PreferenceStore;
import com.ixnoria.context.internal.StayObserver;
import com.ixnoria.context.internal.UploadScheduler;
import com.ixnoria.context.internal.UserAuthApi;
import com.ixnoria.context.internal.UserStayBroadcaster;

/**
 * Core Service manager which maintains all internal library objects.
 */
public class CoreServiceManager {

    private static final String TAG = CoreServiceManager.class.getSimpleName();

    /**
     * Created only under the class lock by initialize or initializeOnBoot and read by getInstance;
     * volatile so every thread sees the built manager.
     */
    private static volatile CoreServiceManager instance;

    private final Context context;
    private final AlarmManager alarmManager;
    /**
     * Holds the saved base URL, the service-enabled and auto-reboot flags, the wifi-only upload
     * choice and last_login_time.
     */
    private final SharedPreferences preferences;

    /**
     * initializeConfigurationFlags() sets up the raw data upload flags
     */
    private void initializeConfigurationFlags() {
        // Restores the choice saved by setUploadOnlyOnWifi; a missing key gives false.
        MonitorFlags.uploadRawDataOnlyOnWifi = preferences.getBoolean("upload_rawdata_wifi_only", false);
        Logger.writeLog(TAG, "initializeConfigurationFlags(): ALFlags.UPLOAD_RAWDATA_ONLY_ON_WIFI_CONNECTED: "
                + MonitorFlags.uploadRawDataOnlyOnWifi);

        MonitorFlags.rawDataFlag = true;
    }




    /**
     * Initialize CoreServiceManager.
     * Calling multiple times is valid and changes the target service domain.
     *
     * @param context The valid application context.
     */
    public synchronized static void initialize(Context context, final AcxDomain serviceDomain)
            throws IllegalArgumentException {

        Preconditions.requireNonNull(context, "context");
        Preconditions.requireNonNull(serviceDomain, "serviceDomain");

        Logger.logWithThread(TAG, "[service] initialize.");
        // Only the first call builds the manager, and the constructor saves a changed domain and
        // signs out. Later calls with a new domain save and apply it but do not sign out.
        if (instance == null) {
            instance = new CoreServiceManager(context, serviceDomain);
        } else {
            // Read before saveBaseUrl below, so it still compares against the old saved URL.
            if (instance.isDomainChanged(serviceDomain)) {
                Logger.logWithThread(TAG, "[service] core service manager is already initialized, update base URL.");
                instance.saveBaseUrl(serviceDomain);
                instance.changeBaseDomain(serviceDomain);
            } else {
                Logger.logWithThread(TAG, "[service] core service manager is already initialized, base URL is same.");
            }
        }
    }

    /**
     * Initialize CoreServiceManager on BOOT_COMPLETED.
     *
     * @param context The valid application context.
     */
    synchronized static void initializeOnBoot(Context context) {

        Preconditions.requireNonNull(context, "context");

        Logger.logWithThread(TAG, "[service] initialize (boot).");
        if (instance == null) {

            try {
                // The constructor throws IllegalStateException when no usable domain is saved; it
                // is caught here, instance stays null and getInstance keeps throwing.
                instance = new CoreServiceManager(context, null);
            } catch (IllegalStateException e) {
                Logger.logWithThread(TAG,
                        "[service] initializing core service failed : " + e.getMessage());
            }
        } else {
            Logger.logWithThread(TAG, "[service] core service manager is already initialized.");
        }
    }


    /** This function gets the public CoreServiceManager instance.
     * @return the public CoreServiceManager
     */
    public synchronized static CoreServiceManager getInstance() {
        // Throws until initialize succeeds, or initializeOnBoot finds a saved domain.
        if (instance == null) {
            throw new IllegalStateException("The ALCoreServiceManager is not initialized.");
        }

        return instance;
    }

    /**
     * Assigned by startCoreService() and stopCoreService() together with their guards, before
     * their worker threads run.
     */
    private volatile boolean serviceStarted = false;

    /**
     * Given by setCoreService; while null, getLastLocation returns null and stopCoreService skips
     * shutdown.
     */
    private AcxCoreService coreService;

    private final AccountManager accountManager;

    private StayObserver stayObserver;
    private MotionStateObserver motionStateObserver;

    private DataRunner networkRunner;

    /**
     * Made once in the constructor; scheduling and cancelling use this same object, so cancelAlarm
     * removes the alarm that scheduleRegisterAlarm set.
     */
    private PendingIntent alarmPendingIntent;

    private CoreServiceManager(Context context, AcxDomain serviceDomain) {

        Preconditions.assertNotNull(context, "context");

        Logger.logWithThread(TAG, "[service] construct manager.");

        this.context = context;
        // Must be set before getBaseUrl runs on the boot path below.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // On boot no domain is given: the saved one is used, and without one there is no manager.
        if (serviceDomain == null) {
            serviceDomain = getBaseUrl();
            if (serviceDomain == null || serviceDomain == AcxDomain.NONE) {
                throw new IllegalStateException("no saved service domain.");
            }
        }
        this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

        // Order matters: the preference store and AccountManager are set up before the domain,
        // logging and network parts that come after.
        initializeCache();
        initializeConfigurationFlags();
        initializeUserSession();

        // Creates the HTTP manager; changeBaseDomain later only updates it, so this must run once
        // before any changeBaseDomain call.
        setBaseDomain(serviceDomain);

        initializeLogging();
        initializeInternal();

        createAlarmIntent();

        // Assigned before isSignedIn and signOut below, since both read this field.
        this.accountManager = AccountManager.getInstance();

        // For a fresh install the saved URL is read against the given one; when they differ, a
        // signed-in user is signed out before the new URL is saved.
        if (isDomainChanged(serviceDomain)) {
            if (isSignedIn()) {
                Logger.logWithThread(TAG, "[service] new domain, sign out.");
                signOut();
            } else {
                Logger.logWithThread(TAG, "[service] new domain, but not signed in.");
            }

            saveBaseUrl(serviceDomain);
        } else {
            Logger.logWithThread(TAG, "[service] same domain as set.");
        }

        // Built after AccountManager.init, which ran in initializeUserSession above.
        AlohaNetwork network = new AlohaNetwork(AccountManager.getInstance());
        networkRunner = DataRunner.getInstance(network);

        // The observers are made once here and added to the hub; registerListeners adds these same
        // two again on each start after stopCoreService has cleared the hub.
        stayObserver = new StayObserver(context, networkRunner);
        motionStateObserver = new MotionStateObserver();

        ObserverHub delegate = ObserverHub.getInstance();
        delegate.addObserver(stayObserver);
        delegate.addObserver(motionStateObserver);

        // Resumes from saved state: the enabled flag written by saveServiceState survives
        // restarts, so a user who started monitoring gets it back on the next construction.
        if (isSignedIn() && isServiceEnabled()) {
            Logger.logWithThread(TAG, "[lifecycle,service] resume saved status (start core service).");
            startCoreService();
        }
    }

    private void initializeCache() {
        PreferenceStore.init(context);
    }


    private void initializeUserSession() {
        AccountManager.init(context);
    }

    private void setBaseDomain(AcxDomain serviceDomain) {
        HttpConnectionManager.initialize(serviceDomain);
        AlohaNetwork.setDomain(serviceDomain.toDomain());
    }

    private void changeBaseDomain(AcxDomain serviceDomain) {
        // Used when the manager already exists, where HttpConnectionManager is already set up and
        // only needs its domain changed.
        HttpConnectionManager.getInstance().setServiceDomain(serviceDomain);
        AlohaNetwork.setDomain(serviceDomain.toDomain());
    }

    private void initializeLogging() {
        Logger.setDirectoryName(context.getPackageName());
        LogPostManager.init();
    }

    private void initializeInternal() {
        UserStayBroadcaster.init(context);
        DeviceUpdater.init(context);
    }

    private void createAlarmIntent() {
        Intent intent = new Intent(context, AcxCoreService.class);
        intent.putExtra("action", 2);
        // FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent and makes a new one, so
        // the intent kept here is the live one.
        alarmPendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private boolean isDomainChanged(AcxDomain serviceDomain) {
        // A missing key reads as an empty string; the check is a plain string compare of the whole
        // URL.
        String savedBaseUrl = preferences.getString("IXNORIA_SERVER_DOMAIN_BASE_URL", "");

        Logger.logWithThread(TAG, "[service] saved: " + savedBaseUrl + " new:" + serviceDomain.getUrl());

        return !serviceDomain.getUrl().equals(savedBaseUrl);
    }


    /**
     * Set the base URL of the server.
     *
     * @param serviceDomain base URL
     * @throws IllegalStateException
     */
    public void saveBaseUrl(AcxDomain serviceDomain) throws IllegalStateException {
        if (serviceDomain != null) {
            Logger.logWithThread(TAG, "[service] set base URL to : " + serviceDomain.getUrl());
            // commit writes at once, so a following isDomainChanged or getBaseUrl sees the new
            // value.
            preferences.edit().putString("IXNORIA_SERVER_DOMAIN_BASE_URL", serviceDomain.getUrl()).commit();
        } else {
            Logger.logWithThread(TAG, "[service] skip set base URL.");
        }
    }

    /**
     * Returns the saved service domain of the server.
     * @return service domain
     */
    public AcxDomain getBaseUrl() {
        String baseUrl = preferences.getString("IXNORIA_SERVER_DOMAIN_BASE_URL", "");
        // A trailing "/api" is cut before lookup, so a saved URL ending in "/api" maps to the same
        // domain as one without it.
        AcxDomain serviceDomain = AcxDomain.fromUrl(baseUrl.replaceFirst("/api$", ""));
        // A non-empty URL that maps to no known domain is removed, so it is not looked up again;
        // an empty one is left as it is.
        if (!baseUrl.isEmpty() && serviceDomain == AcxDomain.NONE) {
            // may be changed URL, delete such base URL from shared preference
            Logger.writeLog(TAG, String.format(
                    "[service] baseUrl=%s, URL may have changed, delete.", baseUrl));
            clearBaseUrl();
        }
        return serviceDomain;
    }

    private void clearBaseUrl() {
        preferences.edit().remove("IXNORIA_SERVER_DOMAIN_BASE_URL").commit();
    }

    void setCoreService(AcxCoreService service) {
        Preconditions.assertNotNull(service, "service");

        this.coreService = service;
    }

    /**
     * Creates a new user and signs-in the user.
     *
     * @param appId an app identifier
     * @param apiKey an API key
     * @param callback a callback method
     */
    public void signInUser(final int appId, String apiKey, final AcxServiceManager.AcxServerCallback<String> callback) throws IllegalArgumentException {

        Logger.logWithThread(TAG, "[service] create new user.");

        // On success the local sign-in runs first and then the caller gets the Ixnoria uid. Any
        // exception from the local sign-in or from the caller's own onSuccess signs the user out
        // and goes back as an ENCRYPTION_EXCEPTION error.
        AcxServiceManager.AcxServerCallback<UserSession> restCallback = new AcxServiceManager.AcxServerCallback<UserSession>() {
            @Override
            public void onSuccess(UserSession result) {
                try {
                    Logger.logWithThread(TAG, "[users] onSuccess, locally signing in.");
                    signInLocally(appId, result);

                    callback.onSuccess(result.getIxnoriaUid());
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logWithThread(TAG, "[users] onSuccess, exception, error: " + e.getMessage());
                    signOut();
                    AcxError error = new AcxError.Builder(AcxError.AcxErrorType.ENCRYPTION_EXCEPTION)
                            .message(e.getMessage()).build();
                    callback.onError(error);
                }
            }

            @Override
            public void onError(AcxError error) {
                Logger.logWithThread(TAG, "[users] onError : " + error.getMessage());
                callback.onError(error);
            }
        };

        // The outcome reaches the caller only through restCallback above.
        UserAuthApi.createUser(context, appId, apiKey, restCallback);
    }

    private void signInLocally(int appId, UserSession user) throws Exception {
        // Every value comes from the server's UserSession; an exception here reaches the try block
        // of the calling callback.
        Account userAccount = new Account.Builder()
                .setAppId(appId)
                .setIxnoriaUid(user.getIxnoriaUid())
                .setToken(user.getToken())
                .setUserId(user.getId())
                .setDeviceId(user.getDevice().getId())
                .build();

        if (!accountManager.isSignedIn()) { // if signed out state
            Logger.logWithThread(TAG, "[users] Signing in : userAccount=" + userAccount.toString());
            accountManager.signIn(userAccount);
        } else { // if already signed in
            Logger.logWithThread(TAG, "[users][warning] Signing out before sign-in: userAccount="
                    + userAccount.toString());
            // Signing out first lets the new account replace the old one instead of failing on an
            // existing sign-in.
            accountManager.signOut();
            accountManager.signIn(userAccount);
        }

        // The temp device id is mapped to the server device id only when EventManager is set up;
        // the temp id is cleared either way, so a mapping skipped here is not tried again.
        if (EventManager.isInitialized()) {
            String tempDeviceId = accountManager.getTempDeviceId();
            long deviceId = user.getDevice().getId();
            EventManager.getInstance().recordDeviceIdMigration(tempDeviceId, deviceId);
        }
        accountManager.clearTempDeviceId();
    }

    /**
     * Signs-in a specified user.
     * @param ixnoriaUid the user id issued by the server
     * @param appId an app identifier
     * @param apiKey an API key
     * @param callback a callback method
     * @throws IllegalArgumentException
     */
    public void signInUser(final String ixnoriaUid, final int appId, String apiKey,
                           final AcxServiceManager.AcxServerCallback<String> callback)
            throws IllegalArgumentException {

        Logger.logWithThread(TAG, "[service] sign in user.");

        // Same flow as creating a user, but a failed local sign-in here does not sign out and
        // nothing is logged.
        AcxServiceManager.AcxServerCallback<UserSession> restCallback = new AcxServiceManager.AcxServerCallback<UserSession>() {
            @Override
            public void onSuccess(UserSession result) {
                try {
                    signInLocally(appId, result);

                    callback.onSuccess(result.getIxnoriaUid());
                } catch (Exception e) {
                    AcxError error = new AcxError.Builder(AcxError.AcxErrorType.ENCRYPTION_EXCEPTION)
                            .message(e.getMessage()).build();
                    callback.onError(error);
                }
            }

            @Override
            public void onError(AcxError error) {
                callback.onError(error);
            }
        };

        UserAuthApi.signIn(context, appId, apiKey, ixnoriaUid, restCallback);
    }

    /**
     * Signs out user. If already signed out, it doesn't do anything.
     */
    public void signOut() {
        Logger.logWithThread(TAG, "[service] sign out.");

        // Read before the account is cleared below; when signed out they would be -1 and an empty
        // string, but the server call is skipped then.
        final long userId = getUserId();
        final String token = getToken();

        AcxServiceManager.AcxServerCallback<Void> restCallback = new AcxServiceManager.AcxServerCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Logger.writeLog(TAG, "[service] sign out server call succeeded.");
            }

            @Override
            public void onError(AcxError error) {
                Logger.writeLog(TAG, "[service] sign out server call failed.");
            }
        };

        if (accountManager.isSignedIn()) {
            // The server call uses the captured credentials, and its result is only logged; the
            // local sign-out below happens whatever the server answers.
            UserAuthApi.signOut(context, userId, token, restCallback);

            try {
                this.accountManager.signOut();
            } catch (IllegalStateException e) {
                Logger.logWithThread(TAG, "[service] already signed out.");
            }

            // Only the saved wifi-only choice is reset; MonitorFlags.uploadRawDataOnlyOnWifi keeps
            // its value until setUploadOnlyOnWifi or the next construction.
            preferences.edit().putBoolean("upload_rawdata_wifi_only", false).commit();
        } else {
            Logger.logWithThread(TAG, "[service] already signed out.");
        }
    }

    /**
     * Returns a boolean representing whether the user signed in or not.
     *
     * @return True if the user is signed in, false otherwise.
     */
    public boolean isSignedIn() {
        return accountManager.isSignedIn();
    }

    /**
     * Returns the user's signed-in account information.
     *
     * @return The signed-in account name.
     */
    public String getAccountName() {
        // Gives an empty string when signed out.
        return this.accountManager.isSignedIn() ?
                this.accountManager.getAccount().getIxnoriaUid() : "";
    }


    /**
     * Returns the user's registered device id under the account of the user.
     *
     * @return The device id associated with the account in this app.
     */
    public long getDeviceId() {
        if (this.accountManager.isSignedIn()) {
            return this.accountManager.getAccount().getDeviceId();
        } else {
            Logger.logWithThread(TAG, "[service] [warning] getDeviceId (not signed in).");
            // -1 stands for no device; getUserId uses the same value.
            return -1;
        }
    }

    /**
     * Returns the user's user id.
     *
     * @return The user id associated with the account in this app.
     */
    public long getUserId() {
        if (this.accountManager.isSignedIn()) {
            return this.accountManager.getAccount().getUserId();
        } else {
            Logger.logWithThread(TAG, "[service] [warning] getUserId (not signed in).");
            return -1;
        }
    }

    /**
     * Method to get the authentication token of the currently signed in user.
     * @return The authentication token of the currently signed in user
     */
    public String getToken() {
        if (this.accountManager.isSignedIn()) {
            return this.accountManager.getAccount().getToken();
        } else {
            Logger.logWithThread(TAG, "[service] [warning] getToken (not signed in).");
            return "";
        }
    }

    /**
     * Reports the start of monitoring to the server and starts the core service.
     */
    public void startMonitoringFromApi() {
        Logger.logWithThread(TAG, "[service] start core service from api.");

        // Checked without the lock; startCoreService checks again under the lock.
        if (serviceStarted) {
            Logger.logWithThread(TAG, "[service] core service is already started.");
            return;
        }

        long userId = getUserId();
        long deviceId = getDeviceId();
        String token = getToken();
        // The start is reported before the service starts; when not signed in the ids are -1 and
        // the token is empty.
        DeviceUpdater.updateDevice(userId, deviceId, token, DeviceUpdater.LifeCycleEvent.START_MONITORING);

        startCoreService();
    }

    /**
     * Starts core service.
     */
    public synchronized void startCoreService() {
        Logger.logWithThread(TAG, "[service] start core service.");

        if (serviceStarted) {
            Logger.logWithThread(TAG, "[service] core service is already started.");
            return;
        }
        // Flag and saved state change before the thread runs, so a second start returns at once
        // and a stop that follows at once sees the service as started.
        serviceStarted = true;

        // Writes the key that isServiceEnabled reads, so scheduleRegisterAlarm on the thread below
        // and the constructor's resume both follow it.
        saveServiceState(true);

        // Starting the service, adding the observers and scheduling the alarm all run off the
        // calling thread.
        new Thread() {
            public void run(){
                context.startService(new Intent(context, AcxCoreService.class));

                registerListeners();
                scheduleRegisterAlarm();

            }
        }.start();
    }

    private void registerListeners() {
        // register observers
        ObserverHub delegate = ObserverHub.getInstance();

        delegate.addObserver(stayObserver);
        delegate.addObserver(motionStateObserver);
    }

    public void setUploadOnlyOnWifi(boolean isEnabled) {
        // Memory and storage change together; initializeConfigurationFlags reads the stored value
        // back on the next construction.
        MonitorFlags.uploadRawDataOnlyOnWifi = isEnabled;
        preferences.edit().putBoolean("upload_rawdata_wifi_only", isEnabled).commit();
        Logger.writeLog(TAG, "setUploadDataOnlyOnWifiConnected(): Save to PREF_KEY_UPLOAD_RAWDATA_ONLY_ON_WIFI: " + isEnabled);
    }

    /**
     * Stops monitoring the user. Reports the stop of monitoring to the server and stops the core service.
     */
    public void stopMonitoringFromApi() {
        Logger.logWithThread(TAG, "[service] stop core service from api.");

        // Checked without the lock; stopCoreService checks again under the lock.
        if (!serviceStarted) {
            Logger.logWithThread(TAG, "[service] core service is already stopped.");
            return;
        }

        long userId = getUserId();
        long deviceId = getDeviceId();
        String token = getToken();
        // The stop is reported before the service stops.
        DeviceUpdater.updateDevice(userId, deviceId, token, DeviceUpdater.LifeCycleEvent.STOP_MONITORING);

        stopCoreService();
    }

    /**
     * Method to stop the core service.
     */
    public synchronized void stopCoreService() {
        Logger.logWithThread(TAG, "[service] stop core service.");

        if (!serviceStarted) {
            Logger.logWithThread(TAG, "[service] core service is already stopped.");
            return;
        }
        // Cleared under the lock before the thread runs, so a start that follows can run a new
        // thread at once.
        serviceStarted = false;

        saveServiceState(false);

        new Thread() {
            public void run(){
                if (coreService != null) {
                    // Skipped when no service was ever given through setCoreService.
                    coreService.shutdown();
                }

                context.stopService(new Intent(context, AcxCoreService.class));
                // Clears every hub observer, including the two added in the constructor; the next
                // start adds them back.
                unregisterListeners();
                cancelAlarm();
            }
        }.start();

    }

    private void unregisterListeners() {
        // unregister observers
        ObserverHub.getInstance().clearObservers();
    }

    private void scheduleRegisterAlarm() {
        // With no stored login time the default 0 fails the check below, and no alarm is set.
        long registerTime = preferences.getLong("last_login_time", 0);
        Logger.writeLog(TAG, "[service] @@@@@@@@ register time = " + registerTime);

        // Schedules only when a positive last_login_time is stored and the service is enabled. The
        // alarm uses the elapsed-realtime clock and wakes the device. With 600000 ms it first
        // fires 10 minutes from now, then every 10 minutes.
        if (registerTime > 0 && isServiceEnabled()) {
            long intervalMillis = 600000L;
            long triggerAtMillis = SystemClock.elapsedRealtime() + intervalMillis;
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis,
                    intervalMillis, alarmPendingIntent);
        }
    }

    private void cancelAlarm() {
        // Guards the cancel against a missing intent.
        if (alarmPendingIntent != null) {
            alarmManager.cancel(alarmPendingIntent);
        }
    }

    /**
     * Returns true if the service is enabled, otherwise false.
     */
    public boolean isServiceEnabled() {
        // Missing key gives false, so a fresh install is not enabled.
        return preferences.getBoolean("IXNORIA_ON_OR_EXTERNAL", false);
    }

    private void saveServiceState(boolean isOnRequested) {
        // Both keys get the same value, and commit writes them at once.
        preferences.edit()
                .putBoolean("IXNORIA_ON_OR_EXTERNAL", isOnRequested)
                .putBoolean("PREF_AUTO_REBOOT_ON", isOnRequested)
                .commit();
    }


    //** Location manager. **//


    /**
     * Returns the last known location detected by the service
     *
     * @return the last known location.
     */
    public Location getLastLocation() {

        Location lastLocation = null;

        // Null until a service is given, and also when the service has no location yet.
        if (coreService != null) {
            lastLocation = coreService.getLastLocation();
        }

        return lastLocation;
    }

    /**
     * Registers a location listener.
     *
     * @param listener a location listener
     */
    public void addLocationListener(final AcxLocationManager.AcxLocationCallback listener) {
        // Adapts the app callback; the second Location argument is ignored.
        LocationChangeListener internalListener = new LocationChangeListener() {
            @Override
            public void onLocationChanged(Location location, Location copy) {
                listener.onLocationUpdate(location);
            }
        };

        stayObserver.setLocationListener(internalListener);
    }

    /**
     * Stop sending location updates to the registered listener.
     */
    public void stopLocationUpdates() {
        stayObserver.clearLocationListener();
    }

    /**
     * Register a listener for stay detection updates.
     *
     * @param listener for stay detection updates
     */
    public void addPotentialStayListener(AcxLocationManager.AcxPotentialUserStayCallback listener) {
        stayObserver.setPotentialUserStayCallback(listener);
    }

    /**
     * Stop sending potential stay updates to registered listener.
     */
    public void stopPotentialStayDetection() {
        stayObserver.clearPotentialUserStayCallback();
    }

    public void addUserStayListener(AcxUserStayManager.AcxUserStayCallback listener) {
        stayObserver.setUserStayCallback(listener);
    }

    public void stopUserStayDetection() {
        stayObserver.clearUserStayCallback();
    }

    /**
     * Get the stay observer
     */
    public StayObserver getLocationManager() {
        // Gives the StayObserver built in the constructor.
        return stayObserver;
    }

    public MotionStateObserver getEventManager() {
        return motionStateObserver;
    }

    /**
     * Uploads raw data on request of the application.
     *
     * @param listener instance of AcxServerCallback
     */
    public void uploadRawData(final AcxServiceManager.AcxServerCallback<Void> listener) {
        try {
            // Any upload error reaches the listener as a generic HTTP_EXCEPTION with a fixed
            // message, dropping the first error; a null listener is allowed and gets nothing.
            AcxServiceManager.AcxServerCallback<Void> callback = new AcxServiceManager.AcxServerCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                }

                @Override
                public void onError(AcxError error) {
                    if (listener != null) {
                        listener.onError(new AcxError.Builder(AcxError.AcxErrorType.HTTP_EXCEPTION)
                                .message("Uploading raw data failed.")
                                .build());
                    }
                }
            };

            UploadScheduler.getInstance().upload(UploadScheduler.UploadTrigger.APPLICATION,
                    true, false, callback);
        } catch (IllegalStateException e) {
            // In both failure cases the listener hears an error.
            Logger.logWithThread(TAG, "[rawdata][WARNING] manager closed: " + e.getMessage());
            if (listener != null) {
                listener.onError(new AcxError.Builder(AcxError.AcxErrorType.HTTP_EXCEPTION)
                        .message("Uploading raw data failed.").build());
            }
        } catch (IllegalArgumentException e) {
            // Logged as an error, while the closed-manager case above is logged as a warning.
            Logger.logError(TAG, "[rawdata] upload failed: " + e.getMessage());
            if (listener != null) {
                listener.onError(new AcxError.Builder(AcxError.AcxErrorType.HTTP_EXCEPTION)
                        .message("Uploading raw data failed.").build());
            }
        }
    }


    private Runnable pendingTask = null;


    /**
     * Turns tracking off (useWifi and fastMode false, sampleDelayMs left as it was), saves "None"
     * as the external location source, then sets restartOnBoot to false.
     */
    public void resetExternalLocationSource() {
        setLocationTracking(false);
        applyExternalLocationSource();
        setExternalLocationEnabled(true);
    }

    private void setExternalLocationEnabled(boolean isUse) {
        // The meaning is inverted: passing true sets restartOnBoot to false.
        Config.restartOnBoot = !isUse;
    }

    public void setLocationTracking(boolean isUse) {
        Config.useWifi = isUse;

        if (isUse) {
            // Set only when enabling; disabling leaves the last delay in place.
            Config.sampleDelayMs = 100;
        }

        Config.fastMode = isUse;
    }

    private void applyExternalLocationSource() {
        // Written to PreferenceStore, not to the default shared preferences used above.
        PreferenceStore.getInstance().putString("externalLocationSource", "None");
    }
}

/*
 * Keeps process-wide static state shared by the service parts: atomic flags for arrival, wifi,
 * motion and controller decisions, and plain counters, strings and times. resetAllFlags clears
 * most flags to false and reads back the wifi, stay-update and point-cluster flags that saveFlags
 * stored in default shared preferences. onMotionSensorRestart clears the motion flags, and
 * updateAlarmCounters tracks runs of alarm on and off calls. shouldRunController combines those
 * runs with the flags and the GPS state to decide whether the controller should run.
 */
package com.ixnoria.context.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnoria.context.internal.Logger;
import com.ixnoria.sdk.api.datatype.Coordinate;

import java.util.concurrent.atomic.AtomicBoolean;

public class MonitorFlags {
    private static final String TAG = MonitorFlags.class.getSimpleName();

    /**
     * Cleared by resetAllFlags and never stored, so they do not outlive the process.
     */
    public static AtomicBoolean arrivalFlagA = new AtomicBoolean();
    public static AtomicBoolean arrivalFlagB = new AtomicBoolean();
    public static AtomicBoolean arrivalFlagC = new AtomicBoolean();
    public static AtomicBoolean arrivalFlagD = new AtomicBoolean();

    /**
     * Both are stored by saveFlags and read back by resetAllFlags.
     */
    public static AtomicBoolean wifiExitFlag = new AtomicBoolean();
    public static AtomicBoolean wifiEntranceFlag = new AtomicBoolean();

    public static AtomicBoolean motionTriggered = new AtomicBoolean();
    public static AtomicBoolean lightMotion = new AtomicBoolean();
    public static AtomicBoolean networkLocationChanged = new AtomicBoolean();
    public static AtomicBoolean wifiDisabled = new AtomicBoolean();
    public static AtomicBoolean motionNoData = new AtomicBoolean();
    public static AtomicBoolean stayStill = new AtomicBoolean();
    public static AtomicBoolean movingSmoothly = new AtomicBoolean();
    public static AtomicBoolean currentWifiEmpty = new AtomicBoolean();
    public static AtomicBoolean activeMotion = new AtomicBoolean();
    public static AtomicBoolean flagP = new AtomicBoolean();
    public static AtomicBoolean allStillOrUnknown = new AtomicBoolean();
    public static AtomicBoolean detectingPoi = new AtomicBoolean();
    public static AtomicBoolean goodPointsCluster = new AtomicBoolean();

    /**
     * Stored with saveFlags and read back by resetAllFlags.
     */
    public static AtomicBoolean updateUserStay = new AtomicBoolean();
    /**
     * When set, shouldRunController returns true before any other check.
     */
    public static AtomicBoolean runControllerNow = new AtomicBoolean();

    public static AtomicBoolean flagV = new AtomicBoolean();
    public static AtomicBoolean flagW = new AtomicBoolean();
    public static AtomicBoolean flagX = new AtomicBoolean();
    public static AtomicBoolean flagY = new AtomicBoolean();

    /**
     * None of these five is touched by resetAllFlags or saveFlags; they keep their values through
     * a reset.
     */
    public static AtomicBoolean nearPersonalPlace = new AtomicBoolean();
    public static AtomicBoolean wifiConnected = new AtomicBoolean();
    public static AtomicBoolean cellIdChangedFlag = new AtomicBoolean();
    public static AtomicBoolean counterPaused = new AtomicBoolean();
    public static AtomicBoolean counterResetRequested = new AtomicBoolean();


    public static String lastString = "";
    public static String lastProvider = "Unknown";

    public static boolean uploadRawDataOnlyOnWifi = false;
    public static boolean rawDataFlag = false;

    public static int clientState = -1;
    public static int drivingCount = 0;
    public static int counterF = 0;
    public static int counter = 0;

    /**
     * Read as System.currentTimeMillis time in shouldRunController, so it must be set on that
     * clock.
     */
    public static long poiDetectionTime = 0;
    public static long timeH = 0;
    public static long timeI = 0;
    public static long lastUpdateTime = 0;

    public static boolean flagJBool = false;
    public static boolean flagKBool = false;

    /**
     * Length of the current run of on or off calls; updateAlarmCounters grows one and zeroes the
     * other.
     */
    private static int alarmOnCount = 0;
    private static int alarmOffCount = 0;
    /**
     * Latched result of shouldRunController; resetAllFlags sets it to true.
     */
    private static boolean shouldRun = false;

    public static void incrementPollCountTwo() {
        pollCountTwo++;
    }

    public static void incrementPollCount() {
        pollCount++;
    }

    private static int pollCountTwo = 0;
    private static int pollCount = 0;

    public static void resetAllFlags(Context context) {
        arrivalFlagA.set(false);
        detectingPoi.set(false);
        arrivalFlagB.set(false);
        arrivalFlagC.set(false);
        arrivalFlagD.set(false);

        motionTriggered.set(false);
        lightMotion.set(false);
        networkLocationChanged.set(false);
        motionNoData.set(false);
        stayStill.set(false);
        movingSmoothly.set(false);
        currentWifiEmpty.set(false);
        wifiDisabled.set(false);
        flagV.set(false);
        flagP.set(false);
        runControllerNow.set(false);
        allStillOrUnknown.set(false);
        activeMotion.set(false);

        flagW.set(false);
        flagX.set(false);
        flagY.set(false);

        lastString = "";
        drivingCount = 0;
        alarmOnCount =0;
        alarmOffCount = 0;
        shouldRun = true;

        // -1 is also the starting value of clientState.
        clientState = -1;

        // The four flags below are read back from the values saveFlags last stored; missing keys
        // give false.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        wifiExitFlag.set(prefs.getBoolean("WIFI_EXIT", false));
        wifiEntranceFlag.set(prefs.getBoolean("WIFI_ENTRANCE",false));
        boolean updateUserStayFlag = prefs.getBoolean("UPDATE_USERSTAY", false);
        Logger.writeLog(TAG, "[rawdataretry] resetAllFlags: updateUserStay="+updateUserStayFlag);
        updateUserStay.set(prefs.getBoolean("UPDATE_USERSTAY", false));
        goodPointsCluster.set(prefs.getBoolean("GOOD_POINTS_CLUSTER", false));

    }

    public static void saveFlags(AcxCoreService managerService) {
        // Coordinates are cast from double to float before being stored, which loses some
        // precision.
        Coordinate lastCoordinate = ApiLogger.getArrivalLocation();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(managerService.appContext);
        prefs.edit().putFloat("LAST_ARRIVAL_LAT", (float) lastCoordinate.getLatitude()).commit();
        prefs.edit().putFloat("LAST_ARRIVAL_LNG", (float) lastCoordinate.getLongitude()).commit();

        prefs.edit().putBoolean("WIFI_EXIT", wifiExitFlag.get()).commit();
        prefs.edit().putBoolean("WIFI_ENTRANCE", wifiEntranceFlag.get()).commit();

        // read back by resetAllFlags()
        Logger.writeLog(TAG, "[rawdataretry] saveFlags: updateUserStay="+updateUserStay.get());
        prefs.edit().putBoolean("UPDATE_USERSTAY", updateUserStay.get()).commit();
        prefs.edit().putBoolean("GOOD_POINTS_CLUSTER",goodPointsCluster.get()).commit();
    }

    public static void updateAlarmCounters(boolean isOn) {
        // For example on, on, off leaves alarmOnCount 0 and alarmOffCount 1.
        if (isOn) {
            alarmOnCount++;
            alarmOffCount = 0;
        }
        else {
            alarmOffCount++;
            alarmOnCount = 0;
        }
    }

    /**
     * The motion sensor was restarted after it went silent: until new readings arrive there is no
     * motion data, and none of the motion flags holds.
     */
    public static void onMotionSensorRestart() {
        motionNoData.set(true);
        stayStill.set(false);
        movingSmoothly.set(false);
        activeMotion.set(false);
        allStillOrUnknown.set(false);
        motionTriggered.set(false);
        lightMotion.set(false);
    }

    public static boolean shouldRunController() {
        long currentTime = System.currentTimeMillis();

        // The counters are checked before any early return, so the latch updates on every call. It
        // turns on when the on run exceeds Config.retryCount and off when the off run exceeds
        // Config.maxRetries; with retryCount 3, the fourth on in a row sets it.
        if (alarmOnCount > Config.retryCount) {
            shouldRun = true;
        }

        if (alarmOffCount > Config.maxRetries) {
            shouldRun = false;
        }


        if (MonitorFlags.runControllerNow.get()) {
            Logger.writeLog(TAG, "RUN_CONTROLLER_RIGHT_AWAY");
            return true;
        }

        // within 15 minutes of the POI detection start
        if (detectingPoi.get() && (currentTime - MonitorFlags.poiDetectionTime < 900000L) ) {
            Logger.writeLog(TAG, "DETECTING_POI time: " + (currentTime - MonitorFlags.poiDetectionTime));
            return true;
        }

        SdkInfo.ClientState gpsState = AcxCoreService.getGpsState();

        // Any GPS state above OFF runs the controller.
        if (gpsState.getValue() > SdkInfo.ClientState.OFF.getValue()) {
            return true;
        }

        // Without a good point cluster the controller always runs.
        if (!goodPointsCluster.get()) {
            return true;
        }

        // Reached only when no check above applied, so the latched alarm decision settles the
        // result.
        return shouldRun;
    }
}

/*
 * Process-wide settings shared by the SDK as public static fields. All but defaultState are
 * non-final, so any code can change them at run time. The derived intervals are computed once,
 * when the class loads, from baseIntervalMs or dayIntervalMs; changing a base later leaves them at
 * their old values.
 */
package com.ixnoria.context.core;

public class Config
{
    public static final SdkInfo.ClientState defaultState = SdkInfo.ClientState.ON;
    public static boolean enabled = true;
    public static boolean debugMode = false;
    public static boolean forceWifi = false;
    public static boolean testMode = false;
    public static boolean noGps = false;
    public static boolean useGps = true;
    public static boolean useNetwork = false;
    public static boolean useWifi = true;
    public static boolean useCell = false;
    public static boolean disableUpload = false;
    public static boolean allowBackground = true;
    public static boolean verbose = false;
    /**
     * When true, AlarmHandler leaves the network heartbeat task out of its list; the flag is read
     * when that handler is built.
     */
    public static boolean skipOptionalTask = false;
    public static boolean restartOnBoot = false;
    
    public static long shortIntervalMs = 2000;
    public static long longIntervalMs = 10000;
    public static int priority = 1;
    public static int sampleDelayMs = 1000;
    public static boolean fastMode = false;
    public static int pollIntervalMs = 60000;

    public static int retryCount = 2;
    public static int maxRetries = 5;
    public static int timeoutMs = 3000;
    
    /**
     * 30000 ms; the intervals below are multiples of it.
     */
    public static int baseIntervalMs = 30 * 1000;
    public static int shortTaskMs = baseIntervalMs;
    public static int doubleBaseMs = 2 * baseIntervalMs;

    public static int scanIntervalMs = baseIntervalMs;
    public static int doubleScanIntervalMs = 2 * baseIntervalMs;
    public static int gpsIntervalMs = baseIntervalMs;
    public static int doubleGpsIntervalMs = 2 * baseIntervalMs;
    public static int wifiIntervalMs = baseIntervalMs;
    public static int cellIntervalMs = baseIntervalMs;
    /**
     * 120 × 30000 = 3,600,000 ms, one hour.
     */
    public static int longTaskMs = 120 * baseIntervalMs;
    public static int uploadIntervalMs = baseIntervalMs;
    /**
     * 5 × 30000 = 150,000 ms.
     */
    public static int batchIntervalMs = 5 * baseIntervalMs;
    
    /**
     * Three minutes (180,000 ms); the next one is five minutes (300,000 ms).
     */
    public static int idleTimeoutMs = 3*60*1000;
    public static int staleTimeoutMs = 5*60*1000;
    
    /**
     * 86,400,000 ms, one day, which fits below the int limit of about 2.1 billion.
     */
    public static int dayIntervalMs = 24 * 60 * 60 * 1000;
    public static int cleanupIntervalMs = dayIntervalMs;
    public static int expiryIntervalMs = dayIntervalMs;
    /**
     * 30 minutes, 1,800,000 ms.
     */
    public static int halfHourIntervalMs = 60 * 30 * 1000;

    public static boolean debugDump = false;
    public static boolean legacyMode = false;
    public static boolean checksEnabled = true;

    /** A motion sensor that went silent is stopped and started again. */
    public static boolean RESTART_STALE_SENSOR = true;
    /** Report the motion history as all still while on a stable connected Wi-Fi. */
    public static boolean STILL_ON_STABLE_WIFI = false;
    /** An empty Wi-Fi scan is still processed (it can mean leaving a place). */
    public static boolean WIFI_RELIABLE = false;
    public static boolean useWifiShortHorizonContext = false;
}

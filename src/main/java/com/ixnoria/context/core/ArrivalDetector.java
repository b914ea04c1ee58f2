package com.ixnoria.context.core;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.ixnoria.context.core.SdkInfo.ClientState;
import com.ixnoria.context.internal.Logger;
import com.ixnoria.context.internal.BatteryUtil;
import com.ixnoria.context.internal.CellInfoManager;
import com.ixnoria.context.internal.EventPayload;
import com.ixnoria.context.internal.EventType;
import com.ixnoria.context.internal.GpsStateRecorder;
import com.ixnoria.context.internal.LocationRow;
import com.ixnoria.context.internal.MiscUtils;
import com.ixnoria.context.internal.MotionDetector;
import com.ixnoria.context.internal.UploadScheduler;
import com.ixnoria.context.internal.RawDataRow;
import com.ixnoria.context.internal.StayObserver;
import com.ixnoria.context.internal.WifiScanManager;
import com.ixnoria.sdk.api.datatype.Coordinate;
import com.ixnoria.sdk.api.datatype.Place;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Observable singleton that clusters location fixes into arrivals and departures. Observers get
 * a Location copy for each processed fix and an EventPayload of type PLACE on arrival, on
 * departure and on periodic stay updates.
 */
public class ArrivalDetector extends Observable {

    private final String tag = ArrivalDetector.class.getSimpleName();
    private static ArrivalDetector instance = null;

    protected AcxCoreService service = null;

    /**
     * The clustering state is static, so it is shared by the whole process.
     */
    private static double arrivalLat = 0.0, arrivalLng = 0.0;
    private static double otherLat = 0.0, otherLng = 0.0;
    private static double gpsLat = 0.0, gpsLng = 0.0;
    private static int clusterCount = 0, departureCount = 0;

    private static int otherCount = 0;
    private static int gpsCount = 0;
    private static int contBadNwCount = 0;

    private static int arrivalTimeInSec = 0;
    /**
     * Holds the latest good live fix, not an average.
     */
    private static Coordinate centroid = new Coordinate(0, 0);
    private static ArrayList<Location> recentLocations = new ArrayList<Location>();
    private static long lastSampleTime = -1;
    private static int idleCount = 0;
    private static long idleStartTime = 0;
    private static int declusterCount = 0;
    private static long lastFilterTime = 0;
    private static Location lastKnownLocation = null;
    public LocationFilter checker = null;
    private Handler handler = new Handler();
    private int lastLogTime = -1;
    private final WifiScanManager wifiScanner;
    private long lastWifiScanTime = 0;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private int badClusterCount = 0;
    private boolean badClusterSent = false;

    private ArrivalDetector(AcxCoreService service) {
        this.service = service;

        if (this.service != null) {
            wifiScanner = WifiScanManager.getOrCreate(this.service.getApplicationContext(), this.service);
        } else {
            wifiScanner = null;
        }

        if (checker == null) {
            checker = new LocationFilter();
            checker.reset();
        }
    }

    public static ArrivalDetector getInstance(AcxCoreService mService) {

        // The argument is used only by the first call. Later calls return the existing instance
        // unchanged.
        if (instance == null) {
            instance = new ArrivalDetector(mService);
        }

        return instance;
    }

    public ArrivalDetector peekInstance() {
        return instance;
    }

    protected void processLocation(Location location, boolean fromTimer) throws JSONException {

        long now = System.currentTimeMillis();
        Bundle locBundle = location.getExtras();
        boolean isAPS = false; // debugging flag set when source is APS
        boolean apsFailed = false; // true if APS fails to get location
        boolean isSkyhook = false;
        Location curLocationToReport = null;
        int offlineLocIndicator = 0;

        if (null != locBundle && locBundle.containsKey("source")) {

            // get source info
            if (locBundle.get("source").equals("aps")) {
                isAPS = true;
            } else if (locBundle.get("source").equals("skyhook")) {
                isSkyhook = true;
            }

            // get aps type info
            if (locBundle.containsKey("apsType")) {

                // "mem" maps to -1, "file" to 1, and any other APS type stays 0.
                if (locBundle.getString("apsType").equalsIgnoreCase("mem")) {
                    offlineLocIndicator = -1;
                } else if (locBundle.getString("apsType").equalsIgnoreCase("file")) {
                    offlineLocIndicator = 1;
                }

                Logger.writeLog(tag, locBundle.getString("source") + ","
                        + locBundle.getString("apsType"));
            }

        }

        // A failed APS lookup arrives as (0,0). Both coordinates are compared against 1e-6 degrees
        // rather than exact zero.
        if (Math.abs(location.getLatitude()) < 1e-6f && Math.abs(location.getLongitude()) < 1e-6f
                && isAPS) {

            // this block occurs when APS is called but fails
            apsFailed = true;

            // The APS warning event is logged only if it is not already pending.
            boolean isTopEvent = ApiLogger.hasEvent("E,WARNING:APS null");
            Logger.writeLog(tag, "WARNING: APS is null" + Boolean.toString(isTopEvent));
            if (!isTopEvent) {
                ApiLogger.logEvent(now, ApiLogger.ApiEndpoints.E,
                        "WARNING:APS null");
            }

            // if not from timed event or no last known location, halt
            if (!fromTimer || null == lastKnownLocation) {
                if (null == lastKnownLocation) {
                    Logger.writeLog(tag, "processLocation() RETURN: lastKnownLocation is null");
                } else {
                    Logger.writeLog(tag, "processLocation() RETURN: (0,0) location, last known location: "
                            + lastKnownLocation.getLatitude()
                            + "," + lastKnownLocation.getLongitude());
                }
                return;
            }

            // else resume with last known location
            location = lastKnownLocation;

        }

        // A timer call always reprocesses the last live fix when one exists, even if it was handed
        // a different location.
        if (fromTimer && null != lastKnownLocation) {
            location = lastKnownLocation;
        }

        // Observers receive a copy of every fix that gets past the APS failure check. This happens
        // before the staleness check and the 1 s filter, so fixes dropped below are still
        // reported.
        curLocationToReport = new Location(location);
        setChanged();
        notifyObservers(curLocationToReport);

        // Timer calls skip this staleness check, since they deliberately reuse an older fix.
        if (!fromTimer && now - location.getTime() > Config.doubleBaseMs) {
            Logger.writeLog(tag, "processLocation() RETURN: stale location: " + (now - location.getTime()) + " ms old");
            return;
        }

        // Accuracy in metres times 1000, truncated: 12.3456 m becomes 12345.
        int accuracyE3 = (int) (location.getAccuracy() * 1000);
        int samplingTime = (int) (location.getTime() / 1000);
        int speedE3 = getSpeedE3(location);
        float speed = speedFromE3(speedE3);

        // Driving is counted before the 1 s filter, so throttled fixes still add to the driving
        // count.
        countDriving(speed, speedE3, accuracyE3);

        // Live fixes arriving less than 1 s after the last accepted one are dropped.
        // lastFilterTime and lastKnownLocation are updated only for fixes that pass.
        if (now - lastFilterTime < 1000 && !fromTimer) {
            Logger.writeLog(tag, "processLocation() RETURN: 1s filter and !fromTimer");
            return;
        }


        if (fromTimer) {
            MonitorFlags.incrementPollCount();
        } else {
            lastFilterTime = now;
            lastKnownLocation = location;
        }

        String provider = location.getProvider();

        handleGpsRefresh(provider, fromTimer, now, location);

        int typeValue = MiscUtils.getProviderScore(provider, isAPS, isSkyhook, offlineLocIndicator);

        if (20 == typeValue) {
            Logger.writeLog(tag, "Provider Fused: " + provider);
        }

        int logTime = (int) (now / 1000.0);

        // For a timer call served by a successful APS lookup, the sample time is the log time.
        if (isAPS && fromTimer && !apsFailed) {
            // if the data come from APS)
            samplingTime = logTime;
        }

        processCluster(location, logTime, fromTimer);

        // Adding to database
        int thread = fromTimer ? 1 : 0;

        if (!MonitorFlags.shouldRunController()) {
            thread += 2;
        }

        int threadWifiOnly = 5;

        // Degrees times one million, truncated toward zero: 37.4219999 becomes 37421999.
        int latE6 = (int) (location.getLatitude() * 1E06);
        int lngE6 = (int) (location.getLongitude() * 1E06);

        ArrayList<Integer> reasonList = GpsStateRecorder.drainFlags();
        int reason = getReason(reasonList);
        int reason2 = getReason2(reasonList);

        int clientState = updateClientState();
        String event = ApiLogger.getCurrentEvent();
        Logger.writeLog(tag, "attach event: " + event);

        ClientState gpsState = AcxCoreService.getGpsState();
        int lastAvgCurrent = -1;
        int lastBatteryLevel = BatteryUtil.getBatteryLevel(service);

        String wifi = "";
        String motion = "";

        if (fromTimer) {

            // log the actual motion
            motion = MotionDetector.getInstance(service)
                    .getMotionHistoryString();
            Logger.writeLog(tag, "[motion] (add row) include motion : add motion");

            updateIdleState(now);
        }

        LocationRow locationDataRow = buildLocationRow(typeValue, logTime, samplingTime, latE6, lngE6,
                accuracyE3, speedE3, gpsState);

        // Build the wifi scan information
        if (fromTimer) {

            // Wifi is attached only when the scanner holds a scan newer than the last one
            // recorded. This keeps the same scan from being written into two rows.
            long timestampLatestScanResult = wifiScanner.getLastScanTime();

            if (timestampLatestScanResult > lastWifiScanTime) {
                lastWifiScanTime = timestampLatestScanResult;
                JSONObject previousCellularScanJson = null;
                if (CellInfoManager.isInitialized()) {
                    previousCellularScanJson = CellInfoManager.getInstance(service)
                            .getCellInfo();
                }
                wifi = wifiScanner.buildScanJson(previousCellularScanJson);
                Logger.writeLog(tag, "[wifi] (add row) PendingWifiScan timeronly: fromTimer, latest wifi");
            } else {
                // leave wifi blank
                Logger.writeLog(tag, "[wifi] (add row) PendingWifiScan timeronly: fromTimer, duplicate wifi");
            }

        } else {
            // leave wifi blank
            Logger.writeLog(tag, "[wifi] (add row) PendingWifiScan timeronly: !fromTimer, empty wifi");
        }

        // Clear latest wifi scan list after appending to raw data
        wifiScanner.drainPendingWifiContexts();

        Logger.writeLog(tag, String.format("[wifi] (add row) wifi=%s", wifi));

        writeRawData(locationDataRow, reason, reason2, thread, lastAvgCurrent, lastBatteryLevel, wifi, motion,
                clientState, event);
        // end of raw data entry


        updateGpsState(provider, accuracyE3, speed, speedE3, typeValue, latE6, lngE6);
        lastLogTime = logTime;
    }

    /** update the wakeup speed and check whether a new network location should trigger GPS **/
    private void updateGpsState(String provider, int accuracyE3, float speed, int speedE3,
            int typeValue, int latE6, int lngE6) {
        if (AcxCoreService.getGpsState() == ClientState.OFF) {
            service.setMaxWakeupSpeed(-1);
        } else if (AcxCoreService.getGpsState() == ClientState.WAKEUP
                && (provider.equals(LocationManager.GPS_PROVIDER))) {
            long dataTime = service.getLastUploadTime();
            // Only a GPS fix can raise the maximum wakeup speed. It must not be the first GPS fix
            // after wakeup, must have speed under 100 and accuracy under 36 m, and must follow an
            // upload within doubleBaseMs.
            if (speed > service.getMaxWakeupSpeed() && speed < 100 && !service.isFirstGpsWake()
                    && dataTime > System.currentTimeMillis() - Config.doubleBaseMs
                    && accuracyE3 / 1000.0f < 36) {
                service.setMaxWakeupSpeed(speedE3 / 1000.0f);
            }
            // The first GPS fix after wakeup is always skipped and the flag is then cleared, so
            // the rules above apply from the second fix on.
            service.setFirstGpsWake(false);
        }
        // Check if need to trigger GPS
        if (typeValue == 10
                && service.visitTracker.isLocationJump(latE6, lngE6, service.getLastOffTime())) {
            Logger.writeLog(tag, "New nw loc at [" + latE6 + "," + lngE6 + "]");
            if (AcxCoreService.getGpsState() == ClientState.OFF) {
                MonitorFlags.networkLocationChanged.set(true);
                MonitorFlags.updateAlarmCounters(true);
            }
        }
    }

    /** write a rawdata row **/
    private void writeRawData(LocationRow locationDataRow, int reason, int reason2, int thread, int lastAvgCurrent,
            int lastBatteryLevel, String wifi, String motion, int clientState, String event) {

        RawDataRow row = new RawDataRow.RawDataRowBuilder(locationDataRow)
                .setReasonCode(reason).setReason2(reason2).setThread(thread)
                .setElectricCurrent(lastAvgCurrent).setBatteryLevel(lastBatteryLevel)
                .setWifi(wifi).setMotion(motion).setClientState(clientState).setEvent(event)
                .build();
        try {
            UploadScheduler.getInstance().record(row);
        } catch (IllegalStateException e) {
            Logger.logWithThread(tag, "[rawdata] WARNING, manager closed: " + e.getMessage());
        }
    }

    private LocationRow buildLocationRow(int typeValue, int logTime, int samplingTime, int latE6,
            int lngE6, int accuracyE3, int speedE3, ClientState gpsState) {
        LocationRow locationDataRow = new LocationRow.LocationRowBuilder(typeValue)
                .setLogTimeInUtcSeconds(logTime).setSampleTimeInUtcSeconds(samplingTime)
                .setLatE6(latE6).setLngE6(lngE6).setAccuracyE3(accuracyE3)
                .setSpeedE3(speedE3).setGpsState(gpsState)
                .build();
        return locationDataRow;
    }

    private int updateClientState() {
        // client state
        int clientState = MonitorFlags.clientState;
        // -1 means not yet set, and it is initialised to 1. When the state is 1, a connectivity
        // refresh may change MonitorFlags.clientState, so the value is read again.
        if (-1 == clientState) {
            MonitorFlags.clientState = 1;
            clientState = 1;
        } else if (1 == clientState) {
            ConnectivityState.getInstance(service.appContext).refresh(true);
            clientState = MonitorFlags.clientState;
        }
        return clientState;
    }

    private int getReason2(ArrayList<Integer> reasonList) {
        int reason2 = -1;
        // The second drained flag, or -1 when fewer than two flags were drained.
        if (reasonList.size() > 1) {
            reason2 = reasonList.get(1);
            Logger.writeLog(tag, "reason2=" + reason2);
        }
        return reason2;
    }

    private int getReason(ArrayList<Integer> reasonList) {
        int gpsEnabledBit = service.isGpsEnabled() ? 1 : 0;
        int wifiReadyBit = wifiScanner.isWifiReady() ? 1 : 0;
        // Packs two state bits above the reason code: bit 31 (the sign bit) is set when GPS is
        // enabled and bit 30 when wifi is ready. The first drained flag is ORed into the low bits.
        // For example, GPS on, wifi off and flag 520 give (1 << 31) | 520 = -2147483128.
        int reason = (gpsEnabledBit << 31) | (wifiReadyBit << 30);

        if (reasonList.size() > 0) {
            int tmpReason = reasonList.get(0);
            // Flag 520 is left out of the log but still merged into the reason.
            if (520 != tmpReason) {
                Logger.writeLog(tag, "reason=" + tmpReason);
            }

            reason = reason | tmpReason;
        }
        return reason;
    }

    private void countDriving(float speed, int speedE3, int accuracyE3) {
        // A fix counts as driving when its speed is strictly between 5 and 100 and either its
        // accuracy is under 36 m or its speed came from history. drivingCount is only ever
        // incremented in this class.
        if (speed > 5 && speed < 100
                && (accuracyE3 / 1000.0f < 36 || speedE3 <= 0)) {
            MonitorFlags.drivingCount++;
        }


        // Once more than 2 driving fixes have been seen, GPS is switched to OFF2 on every call
        // unless it is already in that state.
        if (MonitorFlags.drivingCount > 2) {

            ClientState state = AcxCoreService.getGpsState();

            if (state != ClientState.OFF2) {
                // shift to OFF
                Logger.writeLog(tag, "switch by driving count");
                Logger.writeLog(tag, "[autocheckin] [processLocation] GpsState => OFF (driving count is large).");
                service.setClientState(ClientState.OFF2, false);
            }
        }
    }

    private float speedFromE3(int speedE3) {
        float speed = speedE3 / 1000.0f;
        if (speedE3 <= 0) {
            // This can be -1 when the history is unusable. countDriving needs a speed above 5, so
            // a value of -1 is never counted as driving.
            speed = computeSpeedFromHistory();
        }
        return speed;
    }

    private int getSpeedE3(Location location) {
        // speed in m/s; a zero network speed is marked as unknown
        int speedE3 = (int) (location.getSpeed() * 1000);

        if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER) && speedE3 == 0) {
            // A network fix reporting exactly 0 speed is stored as -1000, which marks it as
            // unknown. speedFromE3 then falls back to the speed estimated from history.
            speedE3 = -1000;
        }
        return speedE3;
    }

    private void updateIdleState(long now) {
        // Idle samples are tracked only when uploads are disabled and samples arrive less than 60
        // s apart. idleCount is reset only while the controller is running.
        if (Config.disableUpload && now - lastSampleTime < 60000) {
            if (!MonitorFlags.shouldRunController()) {
                // From the 16th idle sample on, a B event is logged on each sample for 10 minutes
                // after the idle run started.
                if (idleCount >= 16) {
                    if (now - idleStartTime < 600000) { // 10*60*1000 ms
                        ApiLogger.logEvent(now, ApiLogger.ApiEndpoints.B);
                    }
                } else if (idleCount == 0) {
                    idleStartTime = now;
                }
                idleCount++;
            } else {
                idleCount = 0;
            }
        }
        lastSampleTime = now;
    }

    private void handleGpsRefresh(String provider, boolean fromTimer, long now, Location location) {

        // Trigger refresh nw when moving away from nw location
        if (provider.equals(LocationManager.GPS_PROVIDER) && !fromTimer) {
            // Only the first live GPS fix after registration reports its delay.
            if (service.gpsRegistered) {
                service.gpsRegistered = false;
                int d = (int) (now - service.gpsRegisteredTime);
                Logger.writeLog(tag, "gps data delay: " + d + " ms");
            }

            service.setLastGpsDateTime(now);
            service.setLastUploadTime(now);
            service.onGpsData();

            if (Config.verbose) {
                float dist = service.distanceToNetworkLocation(location);
                // Refreshes the network location when a live GPS fix is more than 3000 m from it.
                // This happens only in verbose mode.
                if (dist > 3000) {
                    service.refreshNetworkLocation();
                    Logger.writeLog(tag, "refresh nw: trigger");
                }
            }

        }
    }

    private float computeSpeedFromHistory() {
        // This needs exactly 8 samples. processCluster keeps at most 8, adding only live fixes
        // with accuracy between 0 and 180 m.
        if (recentLocations.size() != 8) {
            return -1;
        }

        float lat1 = 0, lng1 = 0, lat2 = 0, lng2 = 0;
        long t1 = 0, t2 = 0, maxTime = 0;
        // Averages the older four and the newer four samples into two centroids and compares them.
        for (int i = 0; i < 4; i++) {
            lat1 += recentLocations.get(i).getLatitude();
            lng1 += recentLocations.get(i).getLongitude();
            t1 += recentLocations.get(i).getTime();
            lat2 += recentLocations.get(i + 4).getLatitude();
            lng2 += recentLocations.get(i + 4).getLongitude();
            t2 += recentLocations.get(i + 4).getTime();
            if (recentLocations.get(i).getTime() > maxTime) {
                maxTime = recentLocations.get(i).getTime();
            }
            if (recentLocations.get(i + 4).getTime() > maxTime) {
                maxTime = recentLocations.get(i + 4).getTime();
            }
        }

        long now = System.currentTimeMillis();
        if (now - maxTime > 30000) {
            // stale history
            return -1;
        }

        // use centroid to avoid jitter
        lat1 /= 4.0f;
        lng1 /= 4.0f;
        t1 /= 4;
        lat2 /= 4.0f;
        lng2 /= 4.0f;
        t2 /= 4;

        // Both averaged times being equal would make the division below divide by zero.
        if (t2 == t1) {
            return -1;
        }

        float[] results = new float[5];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);

        // Metres over milliseconds, times 1000, gives metres per second.
        float speed = Math.abs(results[0] * 1000 / (t2 - t1));
        return speed;
    }

    // ------------------------------------------------------------------------------------
    // Arrival related functions
    // ------------------------------------------------------------------------------------

    public void processCluster(Location loc, int logTimeInSec, boolean fromTimer) { // timestamp in seconds after epoch
        EventPayload payload = new EventPayload(EventType.PLACE, null);
        long now = System.currentTimeMillis();
        Date nowDate = new Date();
        nowDate.setTime(now);
        boolean isGpsLocProvider = false, isOtherLocProvider = false;

        final String provider = loc.getProvider();
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            isGpsLocProvider = true;
        } else {
            isOtherLocProvider = true;
        }
        if (!fromTimer) {

            // when accuracy is bigger than this, do flag check
            if ((loc.getAccuracy() < 180.0f)
                    && loc.getAccuracy() > 0.0f) {

                // Any good fix breaks the run of bad network fixes counted further below.
                contBadNwCount = 0; // reset counter since still have good location

                float[] results = new float[5];

                // First add current location to arrayList.
                recentLocations.add(loc);

                // Trim location history
                while (recentLocations.size() > 8) {
                    recentLocations.remove(0);
                }

                centroid.setLatitude(loc.getLatitude());
                centroid.setLongitude(loc.getLongitude());
                // start a new cluster when there is none
                if (clusterCount == 0 && arrivalLat == 0) {

                    arrivalLat = loc.getLatitude();
                    arrivalLng = loc.getLongitude();
                    if (isGpsLocProvider) {
                        gpsLat = arrivalLat;
                        gpsLng = arrivalLng;
                        gpsCount = 1;
                    } else {
                        otherLat = arrivalLat;
                        otherLng = arrivalLng;
                        otherCount = 1;
                    }
                    clusterCount = 1;
                    arrivalTimeInSec = logTimeInSec;
                    departureCount = 0;
                    Coordinate arrLoc = new Coordinate(loc.getLatitude(), loc.getLongitude());
                    ApiLogger.setArrivalLocation(arrLoc);
                    Logger.writeLog(tag, "ALSharedData.setArrivalLocation: (" + arrivalLat + ","
                            + arrivalLng + ")" + " other(" + otherLat + "," + otherLng + ") "
                            + "gps(" + gpsLat + "," + gpsLng + ")");
                } else {
                    // check which location provider to use
                    if (isGpsLocProvider && gpsCount == 0 && gpsLat == 0) {
                        gpsLat = loc.getLatitude();
                        gpsLng = loc.getLongitude();
                        gpsCount = 1;
                    } else {
                        if (isOtherLocProvider && otherCount == 0 && otherLat == 0) {
                            otherLat = loc.getLatitude();
                            otherLng = loc.getLongitude();
                            otherCount = 1;
                        }
                    }
                    // determine if the clustering point is near the current arrival point
                    Location.distanceBetween(arrivalLat, arrivalLng, loc.getLatitude(),
                            loc.getLongitude(), results); // results in meters
                    float dist = results[0];

                    Logger.writeLog(tag, dist + "m from centroid (" + arrivalLat + "," + arrivalLng
                            + "), waiting time: " + (logTimeInSec - arrivalTimeInSec));

                    float distother = 0, distgps = 0, distgpsother = 0;
                    Location.distanceBetween(gpsLat, gpsLng, loc.getLatitude(), loc.getLongitude(),
                            results);
                    distgps = results[0];
                    Location.distanceBetween(otherLat, otherLng, loc.getLatitude(),
                            loc.getLongitude(), results);
                    distother = results[0];
                    Location.distanceBetween(gpsLat, gpsLng, otherLat, otherLng, results);
                    distgpsother = results[0];
                    Logger.writeLog(tag, "isGpsProv:" + isGpsLocProvider + ", " + distgps
                            + "m from centroidgps (" + gpsLat + "," + gpsLng + ")");
                    Logger.writeLog(tag, "isOtherProv:" + isOtherLocProvider + ", " + distother
                            + "m from centroidother (" + otherLat + "," + otherLng + ")");
                    Logger.writeLog(tag, distgpsother + "m from centroidgps (" + gpsLat + ","
                            + gpsLng + "), centroidother (" + otherLat + "," + otherLng + ")");
                    boolean isDistLTUserStayLimit = false;

                    if (isGpsLocProvider && distgps < 240.0f) {
                        isDistLTUserStayLimit = true;
                    } else if (isOtherLocProvider
                            && distother < 240.0f) {
                        isDistLTUserStayLimit = true;
                    }

                    // A fix joins the cluster only if it is within 240 m of both the overall
                    // centroid and the centroid for its own provider. Each centroid is a running
                    // mean: a latitude of 10.0 over 3 points plus a fix at 10.4 gives (30.0 +
                    // 10.4) / 4 = 10.1.
                    if (dist < 240.0f && isDistLTUserStayLimit) {

                        // add it to cluster
                        arrivalLat = (arrivalLat * clusterCount + loc.getLatitude())
                                / (clusterCount + 1);
                        arrivalLng = (arrivalLng * clusterCount + loc.getLongitude())
                                / (clusterCount + 1);
                        if (isGpsLocProvider) {
                            gpsLat = (gpsLat * gpsCount + loc.getLatitude()) / (gpsCount + 1);
                            gpsLng = (gpsLng * gpsCount + loc.getLongitude()) / (gpsCount + 1);
                            gpsCount++;
                        } else {
                            otherLat = (otherLat * otherCount + loc.getLatitude())
                                    / (otherCount + 1);
                            otherLng = (otherLng * otherCount + loc.getLongitude())
                                    / (otherCount + 1);
                            otherCount++;
                        }
                        clusterCount++;
                        declusterCount = 0;

                        // check personal place
                        StayObserver placeManager = CoreServiceManager.getInstance()
                                .getLocationManager();
                        Place nearbyPersonalPlace = placeManager.getDataManager().findNearbyPlace(
                                loc);
                        Logger.writeLog(tag, "dist < ALConfig.SHC_USERSTAY_DISTANCE_LIMIT. Checking personal place");
                        if (nearbyPersonalPlace != null) { // user is near a personal place
                            Logger.writeLog(tag, "Near personal place");
                            MonitorFlags.nearPersonalPlace.set(true);
                        } else {
                            Logger.writeLog(tag, "NOT Near personal place");
                        }

                        int duration = logTimeInSec - arrivalTimeInSec;
                        // Required dwell is 180 s when raw data uploads only on wifi and 120 s
                        // otherwise. Being near a personal place lowers it to more than 90 s.
                        int threshold = MonitorFlags.uploadRawDataOnlyOnWifi ? 180 : 120;

                        boolean tmpIsNearPersonalPlace = MonitorFlags.nearPersonalPlace.get()
                                && 90 < duration;

                        if (threshold <= duration || tmpIsNearPersonalPlace) {
                            // should be already cluster detected
                            if (!MonitorFlags.goodPointsCluster.get()) {
                                Logger.writeLog(tag, "Detected arrival by good points at: "
                                        + dateFormat.format(nowDate) + ", lat/lng=" + arrivalLat
                                        + "," + arrivalLng + ", dist: " + dist + ", latother/lngother="
                                        + otherLat + "," + otherLng + ", distother: " + distother
                                        + ", lat/lnggps=" + gpsLat + "," + gpsLng + ", distgps: "
                                        + distgps + ", duration: " + Long.toString(duration)
                                        + " near personal is " + Boolean.toString(tmpIsNearPersonalPlace));
                                if (tmpIsNearPersonalPlace && null != nearbyPersonalPlace) {
                                    ApiLogger.logEvent(now, ApiLogger.ApiEndpoints.PA,
                                            Long.toString(nearbyPersonalPlace.getId()));
                                }
                                if (null != checker ) {
                                    checker.clear();
                                }

                                if (null != wifiScanner) {
                                    wifiScanner.extendScanWindow();
                                }

                                // These flags must be set before reportCentroid below, because
                                // reportCentroid publishes the cluster centroid only while
                                // goodPointsCluster is true.
                                MonitorFlags.goodPointsCluster.set(true);
                                MonitorFlags.poiDetectionTime = now;
                                MonitorFlags.lastUpdateTime = now;
                                MonitorFlags.detectingPoi.set(true);

                                Logger.writeLog(tag, "[autocheckin] Detect Arrival => start HOT GPS");
                                if (null != service) {
                                    service.startGpsHotForAWhile();
                                }

                                reportCentroid(loc);
                                setArrivalLocation(arrivalLat, arrivalLng);

                                Logger.writeLog(tag, "[rawdataretry] UPDATE_USERSTAY=false");
                                MonitorFlags.updateUserStay.set(false);

                                departureCount = 0;
                                badClusterCount = 0;
                                badClusterSent = false;

                                // notify observers immediately upon arrival detection
                                setChanged();
                                notifyObservers(payload);

                                // Returning here skips the departure check and the periodic stay
                                // update for the fix that caused the arrival. The centroid was
                                // already reported above.
                                return;

                            } else {
                                Logger.writeLog(tag, "Already clustered.");
                            }
                        }
                    } else { // decluster
                        Logger.writeLog(tag, "!(dist < ALConfig.SHC_USERSTAY_DISTANCE_LIMIT && isDistLTUserStayLimit). "
                                + "DeclusterCount increment to: " + declusterCount);

                        // declusterCount is reset whenever a fix joins the cluster, so it counts
                        // consecutive outliers. Before an arrival, the third outlier in a row
                        // starts a new cluster at that outlier. After an arrival, outliers leave
                        // the cluster alone and the departure logic decides instead.
                        declusterCount++;
                        if (declusterCount >= 3 && !MonitorFlags.goodPointsCluster.get()) {
                            resetCluster(logTimeInSec, loc);
                            MonitorFlags.nearPersonalPlace.set(false);
                            Logger.writeLog(tag, "declusterCount >= 3 && !ALFlags.GOOD_POINTS_CLUSTER.get(): resetCluster");
                        }
                    }

                    // departure detection
                    if (MonitorFlags.goodPointsCluster.get()) {
                        Logger.writeLog(tag, "ALFlags.GOOD_POINTS_CLUSTER.get() true:arrival generated");
                        Coordinate arrLoc = ApiLogger.getArrivalLocation();
                        Location.distanceBetween(arrLoc.getLatitude(), arrLoc.getLongitude(),
                                loc.getLatitude(), loc.getLongitude(), results); // results in
                        // meters
                        dist = results[0];

                        Location.distanceBetween(gpsLat, gpsLng, loc.getLatitude(),
                                loc.getLongitude(), results);

                        distgps = results[0];

                        Location.distanceBetween(otherLat, otherLng, loc.getLatitude(),
                                loc.getLongitude(), results);
                        distother = results[0];

                        Location.distanceBetween(gpsLat, gpsLng, otherLat, otherLng, results);
                        distgpsother = results[0];
                        Logger.writeLog(tag, dist + "m from arrloc (" + arrLoc.getLatitude()
                                + "," + arrLoc.getLongitude() + ")");
                        Logger.writeLog(tag, "isGpsProv:" + isGpsLocProvider + ", " + distgps
                                + "m from centroidgps (" + gpsLat + "," + gpsLng + ")");
                        Logger.writeLog(tag, "isOtherProv:" + isOtherLocProvider + ", " + distother
                                + "m from centroidother (" + otherLat + "," + otherLng + ")");
                        Logger.writeLog(tag, distgpsother + "m from centroidgps (" + gpsLat + ","
                                + gpsLng + "), centroidother (" + otherLat + "," + otherLng + ")");

                        if (dist > 240.0f) {
                            // might have left the detected place, check location provider so far
                            boolean distGTUserStayLimit = false;

                            // A fix more than 240 m out counts toward departure only if its
                            // distance to the arrival point and to its own provider's centroid
                            // differ by under 240 m. Otherwise it counts toward the bad-cluster
                            // event.
                            if (isOtherLocProvider
                                    && Math.abs(dist - distother) < 240.0f) {
                                distGTUserStayLimit = true;
                            } else if (isGpsLocProvider
                                    && Math.abs(dist - distgps) < 240.0f) {
                                distGTUserStayLimit = true;
                            }
                            if (distGTUserStayLimit) {
                                // you might have left the detected place;
                                // 3 times are required before reporting departure
                                departureCount++;
                                Logger.writeLog(tag, "potential departure: increment departure count to: " + departureCount);

                                // When the controller is idle, a potential departure forces it to
                                // run for 60 s.
                                if (!MonitorFlags.shouldRunController()) {
                                    // shift to active
                                    handler.removeCallbacks(turnOffFlagTask);
                                    MonitorFlags.runControllerNow.set(true);

                                    if (null != service) {
                                        service.runControllerNow();
                                    }

                                    handler.postDelayed(turnOffFlagTask, 60 * 1000);
                                    Logger.writeLog(tag, "potential departure: become active");
                                }

                            } else {
                                badClusterCount++;
                                // FIXME what is this constant?
                                if (badClusterCount > 6 && !badClusterSent) {
                                    ApiLogger.logEvent(now, ApiLogger.ApiEndpoints.BCLC);
                                    Logger.writeLog(tag, "Detected Bad Cluster condition! Send BCLC event. badClusterCount: "
                                            + badClusterCount + ", departureCount: " + departureCount);
                                    badClusterSent = true;
                                    badClusterCount = 0;
                                }
                            }
                        }

                        // FIXME what is this constant?
                        if (departureCount > 2) {
                            if (badClusterSent) {
                                Logger.writeLog(tag, "Detected end of Bad Cluster Condition. badClusterCount: "
                                        + badClusterCount + ", departureCount: " + departureCount);
                            }
                            MonitorFlags.updateUserStay.set(false);
                            MonitorFlags.goodPointsCluster.set(false);
                            MonitorFlags.detectingPoi.set(false);
                            MonitorFlags.poiDetectionTime = 0;
                            MonitorFlags.lastUpdateTime = 0;

                            resetCluster(logTimeInSec, loc);
                            reportCentroid(loc);
                            setArrivalLocation(arrivalLat, arrivalLng);

                            Logger.writeLog(tag, "Detected departure at " + dateFormat.format(nowDate)
                                    + ", lat/lng: " + arrivalLat + "," + arrivalLng
                                    + ", Notifying observers ALData");

                            setChanged();
                            notifyObservers(payload);

                        }
                    } else {
                        Logger.writeLog(tag, "ALFlags.GOOD_POINTS_CLUSTER.get() false:arrival not generated.");
                    }
                }
            } else if (loc.getAccuracy() > 0) {
                Logger.writeLog(tag, "loc.getAccuracy() > 0: bad accuracy: " + loc.getAccuracy());
                if (MonitorFlags.goodPointsCluster.get()) {
                    Logger.writeLog(tag, "ALFlags.GOOD_POINTS_CLUSTER.get() true:arrival generated");

                    boolean isCheckBadAccuracy = false;
                    if (checker != null) {
                        // After an arrival, a poor-accuracy fix is checked for distance only when
                        // the filter reports it as unique. BNP is logged only if it is not already
                        // pending.
                        isCheckBadAccuracy = checker.isUnique(loc);
                        if (isCheckBadAccuracy) {

                            float[] results = new float[5];
                            Coordinate arrLoc = ApiLogger.getArrivalLocation();
                            Location.distanceBetween(arrLoc.getLatitude(), arrLoc.getLongitude(),
                                    loc.getLatitude(), loc.getLongitude(), results); // results in meters

                            float dist = results[0];
                            Logger.writeLog(tag, "bad nw location dist =" + Float.toString(dist));

                            if (dist > 240.0f) {
                                Logger.writeLog(tag, "[deprecated autocheckin] bad nw location dist => start HOT GPS");

                                if (!ApiLogger.hasEvent("BNP")) {
                                    ApiLogger.logEvent(now, ApiLogger.ApiEndpoints.BNP);
                                }
                            }
                        } else if (null != wifiScanner && wifiScanner.checkForGpsTrigger()) {
                            wifiScanner.stopScanning();
                            Logger.writeLog(tag, "[deprecated autocheckin] wifi signature => start Hot GPS");
                            if (!ApiLogger.hasEvent("WIG")) {
                                ApiLogger.logEvent(now, ApiLogger.ApiEndpoints.WIG);
                            }
                            service.refreshGpsIfStale(now);
                        }
                    }
                } else {
                    contBadNwCount++;
                    Logger.writeLog(tag, "ALFlags.GOOD_POINTS_CLUSTER.get() false:contBadNWLocationCount: " + contBadNwCount);

                    // Before an arrival, every poor-accuracy fix after the 6th in a row requests a
                    // GPS fix.
                    if (contBadNwCount > 6) {
                        if (!ApiLogger.hasEvent("BNPT")) {
                            ApiLogger.logEvent(now, ApiLogger.ApiEndpoints.BNPT);
                        }
                        if (null != service) {
                            service.requestGpsFix();
                            Logger.writeLog(tag, "contBadNWLocationCount triggered gps");
                        }
                    }
                }
            } else {
                // Location reports 0.0 accuracy when the fix has none, and such a fix is not
                // clustered.
                Logger.logError(tag, "AcxError: accuracy <= 0");
            }
        } else {
            Logger.writeLog(tag, "fromTimer is true");
        }
        // The periodic stay update fires only when the last update was more than 135 s ago and the
        // arrival was less than 900 s ago.
        if (MonitorFlags.lastUpdateTime > 0 && now - MonitorFlags.lastUpdateTime > 135000
                && now - MonitorFlags.poiDetectionTime < 900000) {
            if (MonitorFlags.goodPointsCluster.get()) {
                reportCentroid(loc);
                setArrivalLocation(arrivalLat, arrivalLng);
                MonitorFlags.updateUserStay.set(true);
                Logger.writeLog(tag, "ALFlags.GOOD_POINTS_CLUSTER.get() true: Arrival trigger: "
                        + arrivalLat + "," + arrivalLng
                        + ", Notifying observers ALData");

                setChanged();
                notifyObservers(payload);
            } else {
                Logger.writeLog(tag, "ALFlags.GOOD_POINTS_CLUSTER.get() false: Arrival trigger not found: "
                        + arrivalLat + "," + arrivalLng);
            }
        } else {
            Logger.writeLog(tag, "! of (SHC_LAST_UPDATE_TIME>0 && (now-SHC_LAST_UPDATE_TIME>SHC_POST_INTERVAL) && (now-ARRIVAL_TIME<ALConfig.SHC_MAX_WAIT_TIME))");
        }
        // The centroid is reported on every call, including timer calls that skip clustering.
        reportCentroid(loc);
    }


    private void setArrivalLocation(double lat, double lng) {
        Coordinate location = new Coordinate(lat, lng);
        ApiLogger.setArrivalLocation(location);
    }

    /**
     * Priority: the cluster mean after an arrival, then the raw fix while GPS is OFF or OFF2, and
     * otherwise the latest good live fix.
     */
    private void reportCentroid(Location loc) {
        if (MonitorFlags.goodPointsCluster.get()) {
            Coordinate location = new Coordinate(arrivalLat, arrivalLng);
            ApiLogger.setCentroid(location);
        } else if (AcxCoreService.getGpsState() == ClientState.OFF2
                || AcxCoreService.getGpsState() == ClientState.OFF) {
            Coordinate location = new Coordinate(loc.getLatitude(), loc.getLongitude());
            ApiLogger.setCentroid(location);
        } else {
            ApiLogger.setCentroid(centroid);
        }
    }

    /**
     * Only the centroid for this fix's provider is reseeded. The other provider keeps its old
     * centroid and count, and the departure and bad-cluster counters are left unchanged.
     */
    private void resetCluster(int timeInSec, Location loc) {

        arrivalTimeInSec = timeInSec;
        arrivalLat = loc.getLatitude();
        arrivalLng = loc.getLongitude();
        boolean isGpsLocProvider = false;
        String provider = loc.getProvider();
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            isGpsLocProvider = true;
        }

        if (isGpsLocProvider) {
            gpsLat = arrivalLat;
            gpsLng = arrivalLng;
            gpsCount = 1;
        } else {
            otherLat = arrivalLat;
            otherLng = arrivalLng;
            otherCount = 1;
        }
        clusterCount = 1;
        declusterCount = 0;
        MonitorFlags.nearPersonalPlace.set(false);

    }

    /**
     * Clears the forced controller run 60 s after a potential departure posts it.
     */
    private Runnable turnOffFlagTask = new Runnable() {
        @Override
        public void run() {
            MonitorFlags.runControllerNow.set(false);
            Logger.writeLog(tag, "[shc]: turnOffRightAwayFlag Runnable called, on thread "
                    + Thread.currentThread().getName());

        }
    };

}

/*
 * Reads wifi scan results through WifiManagerWrapper, records wifi state in MonitorFlags and
 * passes the results to WifiScanProcessor, which keeps the last scan and a set of stay BSSIDs.
 * updateWifiContext only requests a scan. updateAndProcessWifiContext builds a WifiContext from
 * the current results, sorted by level with locally administered entries removed, and hands it to
 * the processor. Both methods choose by whether wifi is on and whether scanning stays available
 * with wifi off. The one instance, made by getOrCreate, owns a full-mode WifiLock, and
 * buildScanJson serialises the processor's last scan.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixnoria.context.core.AcxCoreService;
import com.ixnoria.context.core.SdkInfo.ClientState;
import com.ixnoria.context.core.Config;
import com.ixnoria.context.core.MonitorFlags;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processes wifi scan results for the stay-in-place logic and manages a full
 * WifiLock (WIFI_MODE_FULL).
 * 
 * ** Holding WifiLock will keep the phone from going to deep sleep. (same effect as Acquiring WakeLock)
 * 
 */
public final class WifiScanManager {
  static final String TAG = WifiScanManager.class.getSimpleName();

  private final WifiManagerWrapper wifiManagerWrapper;
  private final WifiManager.WifiLock wifiLock;
  private final Context context;
  private final AcxCoreService coreService;

  private final WifiScanProcessor scanProcessor;
  
  /**
   * releaseFullLock reads and clears this flag, so the lock is released only while marked held;
   * the constructor starts it false.
   */
  private boolean wifiLockHeld;
  
  private static WifiScanManager instance = null;

  /**
   * A null context throws even when the instance already exists. Once created, later calls return
   * it and ignore both arguments.
   */
  public static WifiScanManager getOrCreate(Context context, AcxCoreService coreService) {
    if (context == null) {
      throw new IllegalArgumentException("context cannot be null.");
    }
    if(instance == null) {
    	instance = new WifiScanManager(context, coreService); 
    }
    return instance;
  }

  private WifiScanManager(Context context, AcxCoreService coreService) {
    // Java asserts run only when assertions are enabled, so these checks may be skipped at
    // runtime.
    assert context != null : "context must not be null";

    this.context = context;
    this.coreService = coreService;
    wifiManagerWrapper = WifiManagerWrapper.getInstance(this.context, coreService);
    wifiLock = wifiManagerWrapper.createWifiLock(WifiManager.WIFI_MODE_FULL, "Cobra");
    scanProcessor = new WifiScanProcessor();

    assert wifiManagerWrapper != null : "WifiManager must not be null.";
    assert wifiLock != null : "WifiFullLock must not be null.";
    assert scanProcessor != null : "WifiStayManager must not be null.";
    wifiLockHeld = false;

    // wifiLockHeld is false here, so this call only logs that the lock is already released.
    releaseFullLock();
  }

  // return the single instance
  public static WifiScanManager getInstance(){
	  // This is null until getOrCreate has run.
	  return WifiScanManager.instance;
  }
  
  /**
   * Release the wifi full lock so that the phone can go to sleep and save power.
   */
  public void releaseFullLock() {
    // make sure that releasing lock is called in idempotent way.
    if (wifiLockHeld) {
      wifiLockHeld = false;
      wifiLock.release();
      Logger.writeLog(TAG, "[wifi] [releaseFullLock] succeeded.");
    } else {
      Logger.writeLog(TAG, "[wifi] [releaseFullLock] failed, already released.");
    }
  }

  public long getLastScanTime() {
    return scanProcessor.getLastScanTime();
  }

  /**
   * Updates the wifi flags and processes the current scan results, or clears the
   * last scan result if wifi is off and scanning is not always available.
   */
  public void updateAndProcessWifiContext(ClientState currentGpsState) {
    // getWifiContext below also updates the wifi-empty and connection flags as a side effect.
    boolean isEnabled = WifiUtil.isWifiEnabled(context);
    boolean isAlwaysScan = WifiUtil.isScanAlwaysAvailable(context);
    updateWifiDisabledFlag(isEnabled);
    WifiContext wifiContext = getWifiContext();
    // An empty scan returns early unless WIFI_RELIABLE is set, in which case processing continues
    // with a null context.
    if (wifiContext == null) {
      Logger.writeLog(TAG, "[wifi] [updateAndProcessWifiContext] WifiContext is empty.");
      if (!Config.WIFI_RELIABLE) {
        Logger.writeLog(TAG, "[wifi] [updateAndProcessWifiContext] and WIFI_RELIBLE flag is false, do nothing.");
        return;
      }
    } else {
      Logger.writeLog(TAG, "[wifi] [updateAndProcessWifiContext] WifiContext non-empty.");
        }

    // With wifi on, or off with scan-always available, the context is processed. With wifi off and
    // no scan-always, the stored last result is cleared instead.
    if (isEnabled) {
      scanProcessor.processWifiContext(wifiContext, currentGpsState);
      Logger.writeLog(
              TAG,
              String.format("[wifi] [updateAndProcessWifiContext] isEnabled=%b, isAlwaysScan=%b => scan",
                      isEnabled, isAlwaysScan));
    } else if (isAlwaysScan == false) {
      Logger.writeLog(
              TAG,
              String.format("[wifi] [updateAndProcessWifiContext] isEnabled=%b, isAlwaysScan=%b => clear",
                      isEnabled, isAlwaysScan));
      scanProcessor.clearLastScanResult();
    } else { 
      scanProcessor.processWifiContext(wifiContext, currentGpsState);
      Logger.writeLog(
              TAG,
              String.format("[wifi] [updateAndProcessWifiContext] isEnabled=%b, isAlwaysScan=%b => scan",
                      isEnabled, isAlwaysScan));
        }
  }

  public void updateWifiContext(ClientState currentGpsState) {
    // Unlike updateAndProcessWifiContext, this reads no results: it only asks for a new scan or
    // clears the last result.
    boolean isEnabled = WifiUtil.isWifiEnabled(context);
    boolean isAlwaysScan = WifiUtil.isScanAlwaysAvailable(context);
    updateWifiDisabledFlag(isEnabled);

    // Wifi enabled: request a scan. Wifi disabled: request a scan if scanning is always
    // available, else clear the last scan result.
    if (isEnabled == true) {
      Logger.writeLog(
              TAG,
              String.format("[wifi] [updateWifiContext] isEnabled=%b, isAlwaysScan=%b => scan",
                      isEnabled, isAlwaysScan));
      wifiManagerWrapper.requestScan(false, false);
    } else if (isAlwaysScan == false) {
      Logger.writeLog(
              TAG,
              String.format("[wifi] [updateWifiContext] isEnabled=%b, isAlwaysScan=%b => clear",
                      isEnabled, isAlwaysScan));
      scanProcessor.clearLastScanResult();
    } else {
      Logger.writeLog(
              TAG,
              String.format("[wifi] [updateWifiContext] isEnabled=%b, isAlwaysScan=%b => scan",
                      isEnabled, isAlwaysScan));
      wifiManagerWrapper.requestScan(false, false);
    }
  }

  public WifiScanProcessor getScanProcessor() {
    return this.scanProcessor;
    }

  /**
   * Update the PHONE_STATE.WIFI_DISABLED flag from whether wifi is enabled.
   * @param isWifiEnabled
   */
  private void updateWifiDisabledFlag(boolean isWifiEnabled) {
    // Locking on the flag object serialises callers of this method around the log and the set.
    synchronized (MonitorFlags.wifiDisabled) {
      boolean wifiDisabledFlag = !isWifiEnabled;
      Logger.writeLog(TAG, String.format("[wifi] update WIFI_DISABLED flag to %b.",
              wifiDisabledFlag));
      MonitorFlags.wifiDisabled.set(wifiDisabledFlag);
    }
  }

  private WifiContext getWifiContext() {
    // Empty results set currentWifiEmpty and yield no context; non-empty results clear the flag.
    List<ScanResult> scanResultList = wifiManagerWrapper.getScanResults();
    if (scanResultList.size() == 0) {
      Logger.writeLog(
      TAG,
              "[wifi] [getWifiContext] getScanResults returned empty, set CURRENT_WIFI_EMPTY=true, and return null.");
      MonitorFlags.currentWifiEmpty.set(true);
      return null;
    }

    Logger.writeLog(TAG, String.format(
            "[wifi] [getWifiContext] getScanResults returned non-empty (#AP:%d), set CURRENT_WIFI_EMPTY=false.",
            scanResultList.size()));

    MonitorFlags.currentWifiEmpty.set(false);

    // The context holds the sorted, filtered list; the raw access point count appears only in the
    // log above.
    WifiUtils.sortByLevel(scanResultList);
    List<ScanResult> filteredScanResultList = WifiUtils.filterLocallyAdministered(scanResultList);

    // Connection flags are refreshed on each non-empty scan, from the same connection info stored
    // in the context.
    WifiInfo connectedApWifiInfo = wifiManagerWrapper.getConnectionInfo();
    updateConnectedWifiFlags(connectedApWifiInfo);

    return new WifiContext.Builder(System.currentTimeMillis(), connectedApWifiInfo,
            filteredScanResultList).build();
  }

  /**
   * Reporting flags based on currently connected wifi info.
   * 
   * @param connectedWifiApInfo
   */
  private void updateConnectedWifiFlags(WifiInfo connectedWifiApInfo) {
    // A CONNECTED supplicant state sets wifiConnected and clientState 7. The BSSID check below can
    // still set wifiConnected back to false for a null or all-zero BSSID, while clientState keeps
    // 7. A null info changes no flag.
    if (connectedWifiApInfo != null) {
      if (WifiInfo.getDetailedStateOf(connectedWifiApInfo.getSupplicantState()) == NetworkInfo.DetailedState.CONNECTED) {
        MonitorFlags.wifiConnected.set(true);
        MonitorFlags.clientState = 7;
        Logger.writeLog(TAG,
                "[wifi] supplicant state = CONNECTED => set WIFI_CONNTECTED=true && CLIENT_STATE=WIFI_CONNECTED");
      }

      String bssid = connectedWifiApInfo.getBSSID();
      if (bssid == null || bssid.equalsIgnoreCase("00:00:00:00:00:00")) {
        MonitorFlags.wifiConnected.set(false);
        String bssidInfo = bssid != null ? bssid : "null";
        Logger.writeLog(TAG, String.format(
                "[wifi] [updateConnectedWifiFlags] disconnected. bssid:%s. WIFI_CONNECTED=false.",
                bssidInfo));
      } else {
        MonitorFlags.wifiConnected.set(true);
        Logger.writeLog(TAG, String.format(
                "[wifi] [updateConnectedWifiFlags] connected to %s. => WIFI_CONNECTED=true", bssid));
      }
    } else {
      Logger
              .writeLog(TAG, "[wifi] [updateConnectedWifiFlags] Do nothing (connectedWifiInfo=null).");
    }
  }

  /**
   * Check if the last Wifi scan results have no common AP with the stay BSSIDs
   * while entering. If true, then enable GPS.
   * 
   * @return true if should start GPS. false otherwise.
   */
  public boolean checkForGpsTrigger() {
    List<ScanResult> lastScanResult = scanProcessor.getLastScanResults();
    // Because of the && short-circuit, isEntering is consulted only when the last results share no
    // BSSID with the stay set.
    if (scanProcessor.hasNoCommonBssid(lastScanResult) && scanProcessor.isEntering()) {
      Logger.writeLog(TAG, "[wifi] [checkForGpsTrigger] true.");
      return true;
    } else {
      Logger.writeLog(TAG, "[wifi] [checkForGpsTrigger] false.");
      return false;
    }
  }

  public boolean isWifiReady() {
    // Reports the wrapper's wifi-enabled state, not whether a scan has run.
    return wifiManagerWrapper.isWifiEnabled();
  }

  /**
   * Extends the wifi scanning window by 5 minutes.
   */
  public void extendScanWindow() {
    // 300000 ms is the 5 minutes named above.
    scanProcessor.updateWifiStayBssids(300000L);
  }
  
  /**
   * turn off the scan
   */
  public void stopScanning(){  
	  // Works only by clearing the processor's stay BSSID set.
	  scanProcessor.clearWifiStayBssidSet();
  }

  /**
   * Build JSON from connected AP contents
   * 
   * @param connectedWifiInfo
   * @return JSONArray
   */
  private static JSONArray buildConnectedApJson(WifiInfo connectedWifiInfo) {
    // Yields [bssid, normalised ssid] when both are present and an empty array otherwise, so
    // "cwifi" is always an array.
    JSONArray jArr = new JSONArray();

    if (connectedWifiInfo != null) {
      String bssid = connectedWifiInfo.getBSSID();
      String ssid = connectedWifiInfo.getSSID();
      if (bssid != null && ssid != null) {
        jArr.put(bssid);
        jArr.put(WifiUtils.normalizeUtf8(ssid));
      }
    }
    return jArr;
  }

  /**
   * Including previous cellular information if passed in.
   * @param previousCellularScanJson
   * @return wifi scan result string in JSONObject format
   * @throws JSONException
   */
  public String buildScanJson(final JSONObject previousCellularScanJson)
          throws JSONException {
      // Integer division converts the last scan time from milliseconds to seconds; for example,
      // 125400 ms becomes 125.
      final long timeInSeconds = scanProcessor.getLastScanTime() / 1000L;
      final int lastScanApCount = scanProcessor.getLastScanResultCount();
      
      final JSONArray filteredScanResultJsonArr = WifiUtils.toJsonArray(
              scanProcessor.getLastScanResults(), 10,
              460);
      final JSONArray lastConnectedApInfo = buildConnectedApJson(scanProcessor
              .getLastConnectedWifiInfo());

      // "cell" is written only when a previous cellular object is passed; time, cwifi, count and
      // scan are always present.
      JSONObject jObj = new JSONObject();
      if (previousCellularScanJson != null) {
          jObj.put("cell", previousCellularScanJson);
    }
    
    jObj.put("time", timeInSeconds);
    jObj.put("cwifi", lastConnectedApInfo);
    jObj.put("count", lastScanApCount);
    jObj.put("scan", filteredScanResultJsonArr);
    return jObj.toString();
  }

  public void drainPendingWifiContexts() {
    // Drained contexts are only counted, logged and cleared here; none are processed.
    ArrayList<WifiContext> wifiContextList = this.scanProcessor.drainPendingContexts();
    int pwcs = wifiContextList.size();
    if (pwcs > 0) {
      Logger.writeLog(TAG, "[wifi] drainAllPendingWifiScanResults(): " + pwcs);
      wifiContextList.clear();
    }
  }
}

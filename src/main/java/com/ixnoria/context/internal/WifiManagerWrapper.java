/*
 * Wraps the system WifiManager as a process-wide singleton, throttles scan requests, and passes
 * every scan-results broadcast on to AcxCoreService.requestStateCheck. requestScan and
 * ScanReceiver share lastScanTime: the receiver stamps it when results arrive, and requestScan
 * measures the gap from that stamp. The scan receiver stays registered for the life of the
 * instance, because nothing in this class unregisters it.
 */
package com.ixnoria.context.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixnoria.context.core.AcxCoreService;

import java.util.ArrayList;
import java.util.List;

/**
 * Single shared wrapper around WifiManager. It registers the scan-results receiver once, when the
 * instance is created.
 */
public final class WifiManagerWrapper {

	static final String logTag = WifiManagerWrapper.class.getSimpleName();
	private static WifiManagerWrapper instance = null;
	private AcxCoreService coreService = null;
	/**
	 * The context is kept as given, and the scan receiver is registered on this context.
	 */
	private final Context context;
	private final WifiManager wifiManager;
	private final ScanReceiver scanReceiver;
	private long lastScanTime; 
	
	/**
	 * Only the first call's context and service are kept. Later calls ignore their arguments and
	 * return that same instance.
	 */
	public static WifiManagerWrapper getInstance(Context context, AcxCoreService cs) {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null.");
		}
		if (instance == null) {
			instance = new WifiManagerWrapper(context, cs);
		}
		return instance;
	}

	private WifiManagerWrapper(Context context, AcxCoreService cs) {
		this.context = context;
		coreService = cs;
		// The asserts below run only when assertions are enabled; without them, a null WifiManager
		// surfaces later as a NullPointerException on first use.
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    scanReceiver = new ScanReceiver();

		assert this.context != null : "context must not be null";
		assert wifiManager != null : "WifiManager must not be null.";
		assert scanReceiver != null : "ScanReceiver must not be null.";
		// Registered only after every field is set, since onReceive reads coreService as soon as a
		// broadcast arrives.
		registerScanReceiver();
	}
	
	private void registerScanReceiver() {
		context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	public boolean isWifiEnabled() {
		return wifiManager.isWifiEnabled();
	}
	
	public WifiManager.WifiLock createWifiLock(int mode, String tag) {
		return wifiManager.createWifiLock(mode, tag);
	}
	
	public List<ScanResult> getScanResults() {
		List<ScanResult> results = wifiManager.getScanResults();
		// A null result from WifiManager is turned into an empty list, so it can be passed to
		// WifiContext.Builder, which rejects null.
		if (results == null) {
			results = new ArrayList<ScanResult>();
		}
		return results;
	}
	
	public WifiInfo getConnectionInfo() {
		return wifiManager.getConnectionInfo();
	}

  /**
   * For example, when connected to a stable access point with the last results 120 s ago, the gap
   * of 120000 is under 300000, so the scan is skipped unless force is set. With
   * connectedToStableAP false, the 30000 limit lets the same request through.
   */
  public void requestScan(boolean force, boolean connectedToStableAP) {
	long now = System.currentTimeMillis();

	// lastScanTime starts at 0, so the first request always sees a large gap and scans. The
	// absolute value keeps the gap positive if the wall clock moves backwards.
	final long scanTimeElapsed = Math.abs(now - lastScanTime);

	// Requests are throttled to one per 30 s, or one per 5 minutes while connected to a stable
	// access point.
	long limit_in_millis = 30000;
	if (connectedToStableAP) {
		limit_in_millis = 300000;
  	}
  	Logger.writeLog(logTag, String.format("[wifi_scan] (request) limit=%d ", limit_in_millis));
	// force bypasses the throttle.
	if (!force && (scanTimeElapsed < limit_in_millis)) {
	  // We have received last scan less than limit_in_millis ms ago,
	   // won't do a new scan for the sake of saving power
	  Logger.writeLog(logTag, String.format("[wifi_scan] (request) received last scan less than %d milliseconds ago, abort scan.",
				  scanTimeElapsed));
	  return;
	}
	Logger.writeLog(logTag, "[wifi_scan] (request) scan issued.");
    // The result of startScan is ignored; lastScanTime changes only when results arrive.
    wifiManager.startScan();
  }

	private class ScanReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) { 
			// The time is taken when any scan-results broadcast arrives, not when a scan is
			// requested. Results from scans this class did not start also restart the throttle
			// window.
			lastScanTime = System.currentTimeMillis(); 
			Logger.writeLog(logTag, "[wifi_scan] (received_scan) scan, intent:" + intent.toString());
			// Let the core service handle the new scan results.
			coreService.requestStateCheck();
		}
	};
}

/*
 * Periodically refreshes the Wi-Fi context through a shared WifiScanManager unless the GPS client
 * state is OFF2. It also watches for a Wi-Fi scan older than Config.halfHourIntervalMs. When that
 * happens in STABLE_CWIFI, it logs the event and switches the service to OFF. onStop releases the
 * scan manager's full lock.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;
import com.ixnoria.context.core.ApiLogger;
import com.ixnoria.context.core.ApiLogger.ApiEndpoints;
import com.ixnoria.context.core.Config;
import com.ixnoria.context.core.SdkInfo.ClientState;

public class WifiContextTask extends PeriodicTask {
    private int unchangedScanCount = 0;
    private final int MAX_UNCHANGED_SCANS = 30;
    private WifiScanManager wifiScanManager;

    public WifiContextTask(AcxCoreService coreService) {
        super(coreService, Config.gpsIntervalMs);
        wifiScanManager = WifiScanManager.getOrCreate(coreService.appContext, coreService);
    }

    /**
     * Updates the WiFi context and detects stale WiFi scans.
     *
     */
    @Override
    public void run() {
        if (shouldRun()){
            ClientState gpsState = AcxCoreService.getGpsState();
            // gpsState is read once per run, so the update and the stale check below act on the
            // same state.
            if(gpsState != ClientState.OFF2){
            	Logger.writeLog(logTag, "[wifi] (runnable) update WiFi context.");
                wifiScanManager.updateWifiContext(gpsState);
                unchangedScanCount++;
            } else {
            	Logger.writeLog(logTag, "[wifi] (runnable) gpsState is OFF2, do nothing.");
                unchangedScanCount = 0;
            }
            long currentTimeMs = System.currentTimeMillis();
            long timeSinceLastScanMs = currentTimeMs - wifiScanManager.getLastScanTime();
            // Runs in both branches, but in OFF2 it never acts, since only STABLE_CWIFI leads to
            // the switch.
            if (timeSinceLastScanMs >= Config.halfHourIntervalMs) {
                // last wifi scan was very old, Wifi subsystem is stuck
                if(gpsState == ClientState.STABLE_CWIFI){
                    ApiLogger.logEvent(currentTimeMs, ApiEndpoints.SWSD, "Stale WiFi Scan Detected");
                    // switch to OFF state
                    coreService.setClientState(ClientState.OFF, false);
                }
            }
        }
    }

    @Override
    public void onStop() {
        wifiScanManager.releaseFullLock();
    }
}

/*
 * Runs on a fixed period. It first pushes pending analytics events, then decides whether to ask
 * the UploadScheduler singleton for a periodic raw data upload. With the Wi-Fi-only flag set,
 * uploads happen only on Wi-Fi through checkWifiOnlyUpload, which also limits retries after
 * failures. Otherwise uploadIfDue applies a shorter wait on Wi-Fi than on mobile. Each upload call
 * catches IllegalStateException from the scheduler and only logs it.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;
import com.ixnoria.context.core.MonitorFlags;
import com.ixnoria.context.internal.UploadScheduler.UploadTrigger;

/**
 * The Class RawDataUploadTask.
 */
public class RawDataUploadTask extends PeriodicTask {

    /**
     * The Constant TAG for log entries.
     */
    static final String TAG = RawDataUploadTask.class.getSimpleName();

    private final UploadScheduler rawDataManager = UploadScheduler.getInstance();

    /**
     * Static, so the failure window and retry count are shared by every instance and outlive any
     * single task object.
     */
    private static long firstFailureTimeMillis = 0;

    private static int consecutiveWifiFailures = 0;

    
    
    /**
     * Instantiates a new upload task.
     *
     * @param coreService the core service
     */
    public RawDataUploadTask(AcxCoreService coreService) {
        super(coreService, 120000L);
    }
    
    /**
     * Uploads only if the last success is over 5 hours old and the last attempt over 30 minutes
     * old. After a failed upload it allows three tries within 5 hours of the first failure, then
     * skips until that window ends. Example: with a first failure at T, due runs before T+5h raise
     * the count to 1, 2 and 3 and upload, and later ones return early. From T+5h the count resets
     * and the upload goes ahead.
     */
    private void checkWifiOnlyUpload() {
        long currentTimeMillis = System.currentTimeMillis();
        long lastSuccessUploadTimePast = currentTimeMillis - rawDataManager.getLastUploadSuccessTime();
        long lastAttemptTimePast = currentTimeMillis - rawDataManager.getLastUploadAttemptTime();

        if (lastSuccessUploadTimePast > 18000000L) {
            if (lastAttemptTimePast > 1800000L) {
                if (rawDataManager.isUploadFailed()) {
                    if (firstFailureTimeMillis == 0) {
                        // The window starts at the failed attempt, not at the time this check
                        // first saw it.
                        firstFailureTimeMillis = rawDataManager.getLastUploadAttemptTime();
                    }
                    if (firstFailureTimeMillis + 18000000L > currentTimeMillis) {
                        if (consecutiveWifiFailures >= 3) {
                            Logger.writeLog(TAG,
                                    "[rawdata wifionly] max failed uploads reached (on wifi). Delaying upload by an additional success interval.");
                            return;
                        }
                        consecutiveWifiFailures++;
                        Logger.writeLog(TAG, "[rawdata wifionly] consecutive failed uploads (on wifi): "
                                + consecutiveWifiFailures);
                    } else {
                        // Past the window, the count starts over and this run uploads.
                        firstFailureTimeMillis = 0;
                        consecutiveWifiFailures = 0;
                    }
                } else {
                    // A last upload that did not fail clears the failure tracking.
                    firstFailureTimeMillis = 0;
                    consecutiveWifiFailures = 0;
                }

                Logger.writeLog(TAG, "[rawdata wifionly] upload: time to send (on wifi).");
                try {
                    rawDataManager.upload(UploadTrigger.PERIODIC_TIMER, true, true, null);
                } catch (IllegalStateException exception) {
                    Logger.writeLog(TAG, "[rawdata wifionly] rawdata manager not initalized.");
                }
            } else {
                Logger.writeLog(TAG, "[rawdata wifionly] time_upload: attempted recently, abort (on wifi).");
            }
        } else {
            Logger.writeLog(TAG, "[rawdata wifionly] timer_upload: successful recently, abort (on wifi).");
        }

    }

    private void logNotOnWifi() {
        Logger.writeLog(TAG, "[rawdata wifionly] timer_upload: not on wifi, abort (on mobile).");
    }

    private void scheduleMobileUpload() {
        uploadIfDue(2700000L, "mobile");
    }

    private void uploadOnWifiOnlyIfDue() {
        uploadIfDue(1800000L, "wifi");
    }

    /**
     * Only the time since the last attempt is checked, not the last success. The wait is 30
     * minutes on Wi-Fi and 45 minutes on mobile.
     */
    private void uploadIfDue(long minTimeInMillis, String networkType) {
        long nowInUtcMillis = System.currentTimeMillis();
        long elapsedTimeInMillisSinceLastAttempt = nowInUtcMillis - rawDataManager.getLastUploadAttemptTime();
        String debugMessage = String.format("(on %s).", networkType);
        if (elapsedTimeInMillisSinceLastAttempt > minTimeInMillis) {
            Logger.writeLog(TAG, "[rawdata] timer_upload: time to send " + debugMessage);
            try {
                rawDataManager.upload(UploadTrigger.PERIODIC_TIMER, true, true, null);
            } catch (IllegalStateException exception) {
                Logger.writeLog(TAG, "[rawdata] rawdata manager not initalized.");
            }
        } else {
            Logger.writeLog(TAG, "[rawdata] recently attempted, abort " + debugMessage);
        }
    }

    /**
     * Runs the upload task.
     */
    @Override
    public void run() {
        if (shouldRun()) {
          // The analytics events recorded since the last run go up with the raw data.
          if (EventManager.isInitialized()) {
              EventManager.getInstance().upload(null);
          }
          // Raw data waits until the scheduler has started, but the events upload above does not.
          if (UploadScheduler.isStarted()) {
              if (MonitorFlags.uploadRawDataOnlyOnWifi) {
                  if (MonitorFlags.wifiConnected.get()) { // on wifi
                      checkWifiOnlyUpload();
                  } else {
                      logNotOnWifi();
                  }
              } else { // upload on mobile and wifi
                  if (MonitorFlags.wifiConnected.get()) {
                      uploadOnWifiOnlyIfDue();
                  } else {
                      scheduleMobileUpload();
                  }
              }
          } else {
              Logger.writeLog(TAG, "[rawdata] upload timer check time, but manager not initialized.");
          }
        }
    }
}

package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;
import com.ixnoria.context.core.Config;

public class PostlogTask extends PeriodicTask {

    static final String TAG = PostlogTask.class.getSimpleName();

    /**
     * Instantiates a new {@code PostlogTask}.
     *
     * @param coreService the core service
     */
    public PostlogTask(AcxCoreService coreService) {
        // Becomes due once per Config.dayIntervalMs.
        super(coreService, Config.dayIntervalMs);
    }

    @Override
    public void run() {
        if (shouldRun()) {
            if (ConnectivityUtil.isWifiConnected(coreService.appContext)) {
                LogPostManager.uploadAll(null);
            } else {
                // Without Wi-Fi the run only records this message, once as a log line and once as
                // an error.
                Logger.writeLog(TAG, "[postlog] run(): WiFi not connected, skip uploading.");
                Logger.logError(TAG, "[postlog] run(): WiFi not connected, skip uploading.");
            }
        }
    }
}

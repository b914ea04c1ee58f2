/*
 * Periodically sends the current user, device and access token to DeviceUpdater as a DEVICE_SYNC
 * event. The constructor gives PeriodicTask a fixed period and a key string, and run acts only
 * when the inherited shouldRun check passes.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;
import com.ixnoria.context.core.CoreServiceManager;

public class DeviceUpdateTask extends PeriodicTask {

    /**
     * Instantiates a new {@code DeviceUpdateTask}.
     *
     * @param coreService the core service
     */
    public DeviceUpdateTask(AcxCoreService coreService) {
        super(coreService, 43200000L, "last_run_time_deviceupdate");
    }

    @Override
    public void run() {
        if (shouldRun()) {
            // get user, device and access token
            long userId = CoreServiceManager.getInstance().getUserId();
            // The values are read from the CoreServiceManager singleton on each run, so changes
            // between runs are sent next time.
            long deviceId = CoreServiceManager.getInstance().getDeviceId();
            String token = CoreServiceManager.getInstance().getToken();

            Logger.writeLog(logTag, "[devices] timer fired for upload.");
            DeviceUpdater.updateDevice(userId, deviceId, token, DeviceUpdater.LifeCycleEvent.DEVICE_SYNC);
        }
    }
}

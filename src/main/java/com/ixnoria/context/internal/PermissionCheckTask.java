/*
 * Every 30 minutes, checks whether location is enabled and records the time of the last successful
 * check.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

public class PermissionCheckTask extends PeriodicTask {


    /**
     * Static, so it is shared by all instances and starts at class load, not at the first run.
     */
    private static long lastGrantCheck = System.currentTimeMillis();

    public PermissionCheckTask(AcxCoreService coreService) {
        // 1800000 ms is 30 minutes.
        super(coreService, 1800000L);
    }

    @Override
    public void run() {
        if (this.shouldRun()) {
            boolean granted = MiscUtils.isLocationEnabled(coreService);
            if (granted) {
                lastGrantCheck = System.currentTimeMillis();
            }

            // reset the check time after three hours without a grant
            if ((System.currentTimeMillis() - lastGrantCheck) > 10800000L) {
                lastGrantCheck = System.currentTimeMillis();
            }
        }
    }

}

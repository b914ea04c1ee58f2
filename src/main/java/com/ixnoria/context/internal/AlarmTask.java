/*
 * Refreshes cell information through CellInfoManager on a timer. Each run acts only when the base
 * class reports the task due and Config.enabled is set. Stopping the task stops the manager's
 * listening.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

public class AlarmTask extends PeriodicTask {

    private CellInfoManager cellInfoManager;
    private AcxCoreService service;

    public AlarmTask(AcxCoreService coreService) {
        super(coreService, com.ixnoria.context.core.Config.wifiIntervalMs);
        this.service=coreService;
        this.cellInfoManager = CellInfoManager.getInstance(service);
        Logger.writeLog(logTag, "alarm task: " + logTag + " init");

    }

    @Override
    public void run() {
        if (this.shouldRun()) {
            // shouldRun has already stored the current time by this point, so a pass skipped while
            // disabled still uses up the interval.
            if(!com.ixnoria.context.core.Config.enabled){
                return;
            }

            Logger.writeLog(logTag, "alarm task: " + logTag + " started");
            // Re-fetch the manager before refreshing.
            this.cellInfoManager = CellInfoManager.getInstance(this.service);
            this.cellInfoManager.refreshCellInfo();

        }
    }

    @Override
    public void onStop() {
        // Uses the manager from the constructor or from the most recent due run.
        this.cellInfoManager.stopListening();
    }
}

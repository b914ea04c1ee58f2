package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

public class AlarmTask extends PeriodicTask {

    private CellInfoManager alarmManager;
    private AcxCoreService coreService2;

    public AlarmTask(AcxCoreService coreService) {
        super(coreService, com.ixnoria.context.core.Config.wifiIntervalMs);
        this.coreService2=coreService;
        this.alarmManager = CellInfoManager.getInstance(coreService2);
        Logger.writeLog(logTag, "alarm task: " + logTag + " init");

    }

    @Override
    public void run() {
        if (this.shouldRun()) {
            // Checked after shouldRun(), so a disabled run still uses up its due time, and the
            // next check waits a full interval.
            if(!com.ixnoria.context.core.Config.enabled){
                return;
            }

            Logger.writeLog(logTag, "alarm task: " + logTag + " started");
            // Re-fetch the manager before refreshing.
            this.alarmManager = CellInfoManager.getInstance(this.coreService2);
            this.alarmManager.refreshCellInfo();

        }
    }

    @Override
    public void onStop() {
        // Stops the manager fetched most recently; the constructor ensures one is always assigned.
        this.alarmManager.stopListening();
    }
}

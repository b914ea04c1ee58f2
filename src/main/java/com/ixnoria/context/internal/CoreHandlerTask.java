/*
 * On each due pass, asks a GpsStateController to check and switch GPS state; the pass interval is
 * Config.shortTaskMs.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

public class CoreHandlerTask extends PeriodicTask {
    private com.ixnoria.context.core.GpsStateController gpsStateController;

    public CoreHandlerTask(AcxCoreService coreService) {
        super(coreService, com.ixnoria.context.core.Config.shortTaskMs);
        // One controller is created per task and reused on every pass.
        this.gpsStateController = new com.ixnoria.context.core.GpsStateController(coreService);
    }

    @Override
    public void run() {
        if (this.shouldRun()) {
            gpsStateController.checkAndSwitch();
        }
    }


}

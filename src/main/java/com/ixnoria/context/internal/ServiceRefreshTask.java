/*
 * Calls the core service's GPS heartbeat on each due pass; the pass interval is
 * Config.doubleScanIntervalMs.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

public class ServiceRefreshTask extends PeriodicTask {


    public ServiceRefreshTask(AcxCoreService coreService) {
        super(coreService, com.ixnoria.context.core.Config.doubleScanIntervalMs);
    }

    @Override
    public void run() {
        if (this.shouldRun()) {
            coreService.gpsOneHeartBeat();
        }
    }
}

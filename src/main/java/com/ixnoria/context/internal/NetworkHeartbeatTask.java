/*
 * On each due pass, asks the core service for the last known location for a record; the pass
 * interval is Config.scanIntervalMs.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

import org.json.JSONException;

public class NetworkHeartbeatTask extends PeriodicTask {

    public NetworkHeartbeatTask(AcxCoreService coreService) {
        super(coreService, com.ixnoria.context.core.Config.scanIntervalMs);
    }

    @Override
    public void run() {
        if (this.shouldRun()) {
            try {
                coreService.getLastKnownLocationForRecord(true);

            }catch(JSONException e){
                Logger.logError(logTag, "error in nw heartbeat: " + e.toString());
            }
        }
    }
}

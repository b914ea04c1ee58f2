/*
 * Every 10 minutes, asks the UploadScheduler singleton to resize stored location data.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

public class RawDataTask extends PeriodicTask {

    public RawDataTask(AcxCoreService coreService) {
        // 1000*60*10 = 600000 ms, or 10 minutes.
        super(coreService, 1000*60*10);
    }

    @Override
    public void run() {
        if (this.shouldRun()) {
            try {

                UploadScheduler.getInstance().resizeLocationData();

                Logger.writeLog(logTag, "alarm task: "+logTag+" started");


            } catch (IllegalStateException e) {
                Logger.writeLog(logTag, "[rawdata] WARNING, manager closed : "+e.getMessage());
            }
        }
    }
}

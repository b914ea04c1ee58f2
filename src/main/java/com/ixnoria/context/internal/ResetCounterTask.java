/*
 * Moves MonitorFlags.counter once per period. A paused flag leaves it untouched, a reset request
 * sets it to 0, and otherwise it goes up by one.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;
import com.ixnoria.context.core.Config;
import com.ixnoria.context.core.MonitorFlags;

public class ResetCounterTask extends PeriodicTask {

    /**
     * Instantiates a new {@code ResetCounterTask}
     *
     * @param coreService the core service
     */
    public ResetCounterTask(AcxCoreService coreService) {
        super(coreService, Config.wifiIntervalMs);
    }

    @Override
    public void run() {
        if (shouldRun()) {
            if (MonitorFlags.counterPaused.get()) {
                // keep counter
                return;
            }
            // The request flag is not cleared here, so the counter stays 0 on each run while the
            // flag is set.
            if (MonitorFlags.counterResetRequested.get()) {
                MonitorFlags.counter = 0;
            } else {
                MonitorFlags.counter ++;
            }
        }
    }
}

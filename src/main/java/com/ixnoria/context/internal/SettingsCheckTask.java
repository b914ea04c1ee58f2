/*
 * Checks the network-location and Wi-Fi settings, starting on the first pass and then once per
 * expiry interval. Each failed check sends its own broadcast through UserStayBroadcaster, so one
 * pass can send both.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

public class SettingsCheckTask extends PeriodicTask {

    /**
     * Takes SettingsUtil's simple name, so the logWithThread lines below log under that tag rather
     * than under logTag.
     */
    static final String TAG = SettingsUtil.class.getSimpleName();

    public SettingsCheckTask(AcxCoreService coreService) {
        super(coreService, com.ixnoria.context.core.Config.expiryIntervalMs);
    }

    @Override
    public void run() {
        // isDueOrFirst returns true on the very first check, so settings are checked at startup.
        if (this.isDueOrFirst() == true) {
            Logger.writeLog(logTag, "[intent] time to check settings (location, wifi).");

            //check if user has enable location settings
            if(!SettingsUtil.isNetworkLocationEnabled(coreService.appContext)){
                Logger.logWithThread(TAG, "[intent] required location settings NOT enabled.");

                UserStayBroadcaster.getInstance().sendSettingsCheck();
            }else{
                Logger.logWithThread(TAG, "[intent] required location settings are enabled.");
            }

            // Runs whatever the location check returned.
            if(!SettingsUtil.isWifiSettingOk(coreService.appContext)){
                Logger.logWithThread(TAG, "[intent] required wifi settings NOT enabled.");

                UserStayBroadcaster.getInstance().sendLegacySettingsCheck();
            }else{
                Logger.logWithThread(TAG, "[intent] required wifi settings are enabled.");
            }
        }

    }



}

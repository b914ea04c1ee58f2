/*
 * Fetches personal places and the personal Wi-Fi database. The last sync time is persisted under a
 * preference key, so the interval holds across restarts.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

public class PersonalPlaceSyncTask extends PeriodicTask {

    com.ixnoria.context.core.PersonalPlaceManager placeDbs;
    long lastSyncTime;

    public PersonalPlaceSyncTask(AcxCoreService coreService) {
        // The third argument turns on persistence in PeriodicTask, which stores the last run time
        // in PreferenceStore.
        super(coreService, com.ixnoria.context.core.Config.cleanupIntervalMs, "last_run_time_datasync");
    }

    /**
     * Must be called before run, because placeDbs is assigned only here.
     */
    public void init() {
        this.placeDbs = com.ixnoria.context.core.CoreServiceManager.getInstance().getLocationManager().getDataManager();
        Logger.writeLog(logTag, "[personal_places_dbs]init()");
        syncPersonalPlaceDbs();
    }

    /**
     * Load data whenever interval is due or first time.
     *
     */
    private void syncPersonalPlaceDbs(){

        // The first check ever, with no persisted time, returns true, so init fetches right away.
        // Later checks need about one cleanup interval to pass.
        if(isDueOrFirst()){
            placeDbs.fetchPersonalPlaces();
            placeDbs.fetchPersonalWifiDb();
            lastSyncTime = System.currentTimeMillis();

            Logger.writeLog(logTag, "[personal_places_dbs]syncPersonalPlaceDBs() called.");
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void run() {
        Logger.writeLog(logTag, "[personal_places_dbs]run()");
        syncPersonalPlaceDbs();
    }


}

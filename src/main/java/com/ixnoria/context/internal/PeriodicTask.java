package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

/**
 * Subclasses gate run() with shouldRun() or isDueOrFirst(). A lastRunTime of 0 means no run time
 * is known yet.
 */
public abstract class PeriodicTask implements Runnable {

    final protected String logTag = getClass().getSimpleName();

    protected AcxCoreService coreService;

    private int runCount = 0;// number of times run called.
    private long interval;
    /**
     * Shared by all tasks. A task is due once elapsed time reaches interval - tolerance/2, e.g.
     * interval 600000 with tolerance 60000 is due after 570000 ms.
     */
    private static long tolerance = com.ixnoria.context.core.Config.baseIntervalMs;
    private long lastRunTime = 0L; // last time this task was called; cached in memory as well
    private final boolean disabled = false;
    private String persistKey;  // storage key for persistence of lastRunTime

    private PreferenceStore prefs;


    // constructor
    /**
     * Constructor with interval specified. No persistence for last run time.
     *
     * @param coreService
     * @param interval
     */
    public PeriodicTask(AcxCoreService coreService, long interval){
        this.coreService=coreService;
        this.interval = interval;
        this.persistKey = null;
    }
    /**
     * Constructor with interval and persistLastRunTime specified.
     *
     * @param coreService
     * @param interval
     * @param persistLastRunTimeKey Key to store last run time (if persistent). Set to null to disable save.
     */
    public PeriodicTask(AcxCoreService coreService, long interval, String persistLastRunTimeKey){
        this.coreService = coreService;
        this.interval = interval;
        this.persistKey = persistLastRunTimeKey;
        prefs = PreferenceStore.getInstance();
    }

    public void onStop() { }


    /**
     * Return whether the task is due to run.
     * <br/><br/>
     * This isDue() is based on lastRunTime, that's when the job was previously run.
     * <br/><br/>
     *  This is only for check within interval.
     *
     * @return true to run; false to NOT run
     */
    protected boolean shouldRun(){
        incrementRunCount();
        return isDue();
    }


    /**
     * This isDue() is based on lastRunTime, that's when the job was previously run.
     * Returns false the first time it is checked.
     */
    private boolean isDue(){
        long now = System.currentTimeMillis();

        // if first time, get value from persistence if needed.
        if(lastRunTime == 0L){
            // first time running this task; set last run time.
            lastRunTime = loadLastRunTime();

            // With no stored time, now is recorded, so shouldRun() never fires on its first check
            // and the first run comes about one interval later.
            if(lastRunTime == 0L){
                // mark the current time so this will more likely run for later
                saveLastRunTime(now);
                return false;
            }
        }

        // If the clock moved backwards, the elapsed time is negative, and the task stays not due
        // until the clock passes lastRunTime again.
        if((now - lastRunTime) < (interval - tolerance/2)){   // no need to persist in this case, as it's same as before
            return false;
        } else {
            saveLastRunTime(now);
            return true;
        }
    }

    /**
     * Return whether the task is due to run, or this is first time running.
     * <br/><br/>
     *     This is check whether time passed > interval.
     */
    protected boolean isDueOrFirst(){
        long now = System.currentTimeMillis();

        // if first time, get value from persistence if needed.
        if(lastRunTime == 0L){
            // first time running this task; set last run time.
            lastRunTime = loadLastRunTime();

            // Unlike isDue(), the very first check reports due and runs immediately.
            if(lastRunTime == 0L){
                // mark the current time so this will more likely run for later
                saveLastRunTime(now);
                return true;
            }
        }

        if((now - lastRunTime) < (interval - tolerance/2)){   // no need to persist in this case, as it's same as before
            return false;
        } else {
            saveLastRunTime(now);
            return true;
        }
    }

    /**
     * Save the time of last run.
     * Save to both memory and (if set) persistent storage.
     *
     * @param newLastRunTime
     */
    private void saveLastRunTime(long newLastRunTime){
        // store update to memory
        lastRunTime = newLastRunTime;

        // if persistent key is set, then save to persistent storage
        if(persistKey != null){
            // Persisting lets the schedule survive a process restart instead of restarting from
            // zero.
            prefs.putLong(persistKey, lastRunTime);
        }
    }

    /**
     * Load last run time.
     * Returns the in-memory value, or the persisted one if a key is set.
     * If not set, returns 0.
     *
     * @return the last run time for this task
     */
    private long loadLastRunTime(){
        // With a key set, the persisted value replaces the in-memory one. Without a key, the
        // memory value is returned, which is 0 until the first save.
        long lastRunTimeMillis = lastRunTime;
        if(persistKey != null){
            lastRunTimeMillis = prefs.getLong(persistKey, 0);
        }
        return lastRunTimeMillis;
    }

    private void incrementRunCount(){
        runCount++;
    }

}

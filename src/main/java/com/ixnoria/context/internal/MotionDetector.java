/*
 * Turns accelerometer readings into a rolling history of motion flags and publishes the result as
 * MonitorFlags values and as MOTION and MOVEMENT events to Observers. onSensorChanged runs on a
 * private HandlerThread and stores each reading in readingWindow. While listening, each time a
 * window of at least 3 seconds closes, it posts detectMove to the handler created in getInstance.
 * detectMove analyses the newly added readings through analyzeReadings, writes one flag per
 * elapsed 3-second slot into motionHistory, scores the 20 slots and may wake location work through
 * wakeUpOnMotion. startListening and stopListening pair on the started flag under the instance
 * lock.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ixnoria.context.core.AcxCoreService;
import com.ixnoria.context.core.SdkInfo.ClientState;
import com.ixnoria.context.core.Config;
import com.ixnoria.context.core.ObserverHub;
import com.ixnoria.context.core.MonitorFlags;

import java.util.List;
import java.util.Observable;

/**
 * Classifies accelerometer readings into motion flags and notifies observers
 * about motion and movement changes.
 */
public class MotionDetector extends Observable implements SensorEventListener {

    /**
     * Obtained in registerSensor and set back to null in unregisterSensor, so a null value means
     * no listener is registered.
     */
    private SensorManager sensorManager;

    /**
     * Start time (ms) of the current analysis window, 0 until the first reading arrives while
     * listening. onSensorChanged moves it forward every 3 seconds, and getMotionHistoryString
     * treats an old value as a silent sensor.
     */
    private long firstSampleTime = 0;
    /**
     * Set to the first reading's time only while it is still 0.
     */
    private long lastSampleTime = 0;
    /**
     * Length (ms) of the window that triggered the pending detectMove, which divides it by 3000 to
     * learn how many history slots to fill; 0 before any window has closed.
     */
    private long windowDuration = 0;

    // service reference to start network provider
    private AcxCoreService coreService;

    /**
     * Runs detectMove and the reset notifications posted by stopListening.
     */
    private Handler mainHandler;

    // Motion flag per analysed window, newest at the end.
    private int[] motionHistory = new int[20];
    /**
     * Filled with 3 by the constructor together with motionHistory.
     */
    private int[] stateHistory = new int[20];

    /**
     * Makes repeated startListening or stopListening calls no-ops; both read and write it under
     * the instance lock.
     */
    private Boolean started = false;

    /**
     * Looper of the HandlerThread made by startListening; quitting it in stopListening ends that
     * thread.
     */
    private Looper sensorLooper = null;
    /**
     * Passed to registerListener so sensor callbacks, and thus onSensorChanged, run on the
     * HandlerThread rather than on the main handler.
     */
    private Handler sensorHandler = null;

    /**
     * Static, so it counts detectMove calls across every instance created since the class was
     * loaded.
     */
    private static int detectCount = 0;
    private static int pendingCount = 0;
    
    /**
     * Readings stored by onSensorChanged, at most 600. Both add and the range read in detectMove
     * happen under the instance lock.
     */
    private CircularBuffer<SpeedSample> readingWindow = new CircularBuffer<SpeedSample>(600);

    // Index of the last reading processed
    private int lastWindowIndex = -1;

    // Observer pattern: last motion and movement states sent to the observers
    private static int lastMotionState = 3;
    /**
     * Last movement value sent to observers. It starts at 0, the same value stopListening resets
     * it to, and being static it outlives destroy.
     */
    private static int lastMovementState = 0;

    /**
     * Epoch seconds of the last detectMove whose score showed motion; detectMove returns it.
     */
    private static int lastMotionTime = 0;

    /**
     * Single instance handed out by getInstance; destroy sets it back to null.
     */
    private static MotionDetector instance = null;

    /**
     * Components and magnitude of the latest accelerometer reading, overwritten by each event.
     */
    private float accelX = 0;
    private float accelY = 0;
    private float accelZ = 0;
    private float accelMagnitude = 0;
    /**
     * Changed only by proximity events; its latest value is copied into every stored reading, and
     * it stays 10.0 until such an event arrives.
     */
    private float proximityValue = 10.0f;

    /**
     * Mean acceleration vector of the previous analysed window, used to spot orientation changes.
     * It starts as gravity along z, so a first window with the phone lying flat shows no change.
     */
    private float prevMeanX = 0;
    private float prevMeanY = 0;
    private float prevMeanZ = 9.8f;

    /**
     * Motion history as a string of digits, newest first. Reports all 0 while in stable wifi
     * (if configured) and all 3 when no readings arrived recently.
     */
    public String getMotionHistoryString() {
        StringBuilder builder = new StringBuilder();
        // While readings arrive, firstSampleTime moves forward every 3 seconds, so a gap longer
        // than half the poll interval means none arrived. Before the first reading it is 0, which
        // also makes the gap huge.
        long diff = System.currentTimeMillis() - this.firstSampleTime;
        // Stable connected wifi takes precedence over both other cases and reports a still phone.
        if (Config.STILL_ON_STABLE_WIFI && AcxCoreService.getGpsState() == ClientState.STABLE_CWIFI) {
            for (int i = 19; i >= 0; i--) {
                builder.append(0);
            }
        } else if (diff > Config.pollIntervalMs / 2) {
            for (int i = 19; i >= 0; i--) {
                builder.append(3);
            }
            // Sensor seems to be silent: restart listening
            if (Config.RESTART_STALE_SENSOR) {
                // Stopping and then starting tears down the sensor thread and builds a new one.
                // stopListening also posts the unknown-state notifications and clears the reading
                // buffer.
                stopListening();
                startListening();
                MonitorFlags.onMotionSensorRestart();
            }
        } else {
            // Index 19 holds the newest flag, so counting down yields newest first.
            for (int i = 19; i >= 0; i--) {
                builder.append(motionHistory[i]);
            }
        }
        return builder.toString();
    }

    /**
     * coreService matters only on the first call. A null there returns null without creating
     * anything; afterwards the existing instance is returned whatever is passed.
     */
    public synchronized static MotionDetector getInstance(AcxCoreService coreService) {
        if (instance == null) {
            if (coreService == null) {
                return null;
            }
            instance = new MotionDetector(coreService);
            // ObserverHub is registered once, at creation, as the receiver of the MOTION and
            // MOVEMENT events sent by this class.
            instance.addObserver(ObserverHub.getInstance());
            // Binds to the calling thread's Looper, which runs detectMove and the stop
            // notifications. The first call must come from a thread that has one.
            instance.mainHandler = new Handler();
        }
        return instance;
    }

    private MotionDetector(AcxCoreService coreService) {
        this.coreService = coreService;

        // Register for accelerometer.
        listening = true;
        startListening();
        // Initialize motion detector data structures
        lastMotionTime = (int) (System.currentTimeMillis()/1000);
        // All slots start as 3 (no data), so early detectMove calls see mostly unknown slots until
        // the 3s shift out.
        for (int i = 0; i < motionHistory.length; i++) {
            motionHistory[i] = 3;
            stateHistory[i] = 3;
        }
    }

    private void registerSensor() {
        sensorManager = (SensorManager) coreService.appContext.getSystemService(Context.SENSOR_SERVICE);
        int speed = SensorManager.SENSOR_DELAY_GAME;
        // sensorHandler must already exist; startListening guarantees this by creating it just
        // before calling this method.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),speed,sensorHandler);
        Logger.writeLog("ALMotionSensor", "Motion sensor registered + | speed="+speed);
    }

    public void destroy() {
        // Static last-state fields are not reset here, so a later instance compares against the
        // states this one reported last.
        stopListening();
        // unsetting the instance, so that it's no longer possible to
        // add more users of it
        instance = null;
    }

    private void unregisterSensor() {
        // The null check makes repeated calls harmless.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    /**
     * Analyses the readings received since the last call, appends the motion flag to the
     * motion history and updates the motion related phone state flags.
     * Motion flags: 0 still, 1 strong motion, 2 light motion, 3 no data, 4 orientation change.
     * @return time (sec) of the last detected motion
     */
    public synchronized int detectMove() {
        // Runs on the main handler, posted by onSensorChanged for each closed window. Being
        // synchronized, it never interleaves with the sensor thread's writes.
        detectCount++;
        // Calculate mean and rms of magnitudes
        float[] result = new float[10];
        // The range runs from one past the last processed index to the current head, and
        // lastWindowIndex advances in the same statement. The initial -1 makes the first call
        // start at 0.
        int start = lastWindowIndex + 1;
        int end = lastWindowIndex = readingWindow.getHead();
        List<SpeedSample> data = readingWindow.getRange(start, end);
        // -1 means fewer than two readings or none usable; such a window gets flag 3 and clears
        // stayStill.
        float sdA = analyzeReadings(data, result);
        boolean nocallback=false;
        if(sdA==-1.0f){
            nocallback=true;
            MonitorFlags.stayStill.set(false);
        }
        // offset is the window length in 3-second slots. A 3200 ms window rounds to 1 slot and a
        // 7600 ms window to 3. Before any window has closed, windowDuration is 0, which rounds to
        // 0 and is raised to 1.
        int offset = Math.round(1.0f*windowDuration/3000);
        if(offset < 1) {
            Logger.logError("ALMotionSensor", "offset<1 in detectMove(): " + offset+", duration="+windowDuration);
            offset = 1;
        }
        // Dropping the oldest offset flags keeps the newest at index 19. With an offset of 20 or
        // more, nothing shifts and the fill loop below overwrites all slots.
        for (int i=0; i<20-offset; i++) motionHistory[i] = motionHistory[i+offset]; // Shift the motion history to take current estimate in the last frame
        int mFlag = Integer.MIN_VALUE;
        if(nocallback){
            mFlag = 3;
        }else{
            // Distance between this window's mean vector and the previous one. A shift above 30%
            // of the mean magnitude is an orientation change (4): turning from (0,0,9.8) to
            // (0,9.8,0) gives 13.86/9.8 ≈ 1.41.
            float meanDiff=0;
            meanDiff+=(result[5]- prevMeanX)*(result[5]- prevMeanX);
            meanDiff+=(result[6]- prevMeanY)*(result[6]- prevMeanY);
            meanDiff+=(result[7]- prevMeanZ)*(result[7]- prevMeanZ);
            meanDiff = (float)Math.sqrt(meanDiff);
            // The stored means move on even when flag 4 is chosen, so the next window compares
            // against the new orientation.
            prevMeanX = result[5];
            prevMeanY = result[6];
            prevMeanZ = result[7];
            if((meanDiff/(result[4]+0.000001f))>0.3f) mFlag = 4;
            else{
                // ratio is the rms deviation over the mean magnitude. With a mean of 9.8, an rms
                // of 0.1 gives 0.010 (still, 0), 0.5 gives 0.051 (light, 2) and 1.5 gives 0.153
                // (strong, 1). The tiny constant avoids division by zero.
                float ratio = Math.abs(result[0]/(result[4]+0.000001f));
                if (ratio<=0.02f) mFlag = 0;
                else {
                    if (ratio > 0.02f && ratio <= 0.1f) mFlag = 2;
                    else mFlag = 1;
                }
            }
        }
        // Every slot the window spans gets the same flag.
        for (int i=19; i>=20-offset && i>=0; i--) motionHistory[i] = mFlag;
        int currentTime = (int) (System.currentTimeMillis()/1000);

        // Estimate the activity state based on all frames in motionHistory
        float sum = 0; float sum_drive = 0; float sum_motion = 0; int sum_light = 0, sum_trigger = 0;
        // sum adds 1 for each flag 1, 2 or 3 and 0.5 for each 4. sum_motion and sum_drive add 1
        // for a 0 (2.25 in OFF2), 1 for a 1, 4 for a 2, 0 for a 3 and -7 for a 4. sum_light counts
        // 2s. sum_trigger adds 1 for each 1 or 4 and 2 for each 2.
        int sumNoData = 0;
        boolean allZeroOrUnknown = true;
        for (int i=0; i<20; i++){
            if(motionHistory[i]==3) sumNoData++;
            // Stays true only when no slot holds 1, 2 or 4.
            if(motionHistory[i]!=3&&motionHistory[i]!=0) allZeroOrUnknown = false;
            if(motionHistory[i]==1 || motionHistory[i]==4) sum_trigger++;
            else if(motionHistory[i]==2) sum_trigger+=2;
            if(motionHistory[i] < 3) {
                if(motionHistory[i] > 0) sum++;
                sum_drive += motionHistory[i];
                sum_motion += motionHistory[i];
                if(AcxCoreService.getGpsState() == ClientState.OFF2) {
                    if (motionHistory[i] == 0){
                        sum_drive += 1.25f;
                        sum_motion += 1.25f;
                    }
                }
            }else{
                sum+= (5-motionHistory[i])/2.0f;
                if(motionHistory[i]==4){ sum_motion -= 7f;  sum_drive -=7f;}
            }
            if(motionHistory[i] == 0){
                sum_motion++;
                sum_drive++;
            } else if(motionHistory[i] == 2){
                sum_motion+=2;
                sum_drive+=2;
                sum_light++;
            }
        }
        MonitorFlags.allStillOrUnknown.set(allZeroOrUnknown);

        // Update the motion state
        int[] mhist = new int[5];
        // current_ms is the most common of the newest five flags. A MOTION event goes out only
        // when it differs from the last one sent and is not 3, so within this class unknown is
        // reported only by stopListening.
        final int current_ms = mostFrequentState(mhist);
        if(current_ms!=lastMotionState && current_ms!=3){
            // setChanged is needed before each notifyObservers, since Observable ignores
            // notifications otherwise and clears the mark after notifying.
            setChanged();
            Integer state = current_ms;
            EventPayload payload = new EventPayload(EventType.MOTION,  state);
            notifyObservers(payload);
            lastMotionState = current_ms;
        }

        // update to movement state
        updateMovementState(current_ms, coreService);

        // More than 16 of the 20 slots without data marks motion data as missing.
        if(sumNoData > 16.0){
            MonitorFlags.motionNoData.set(true);
        }else{
            MonitorFlags.motionNoData.set(false);
        }

        // This is reached, for example, by three light slots (3 × 2) or by six slots of 1 or 4.
        if(sum_trigger>=6){
            MonitorFlags.motionTriggered.set(true);
        }else{
            MonitorFlags.motionTriggered.set(false);
        }

        // Wake-up and power saving act only when enough data exists. Motion with GPS OFF calls
        // wakeUpOnMotion. No motion with GPS OFF counts toward the alarm counters and, 600000 ms
        // (10 minutes) after stateTimestamp, drops the network listener.
        if(!MonitorFlags.motionNoData.get()) {
            long now = System.currentTimeMillis();
            if(MonitorFlags.motionTriggered.get()){
                if(AcxCoreService.getGpsState() == ClientState.OFF){
                    wakeUpOnMotion();
                }
            }else{
                if(AcxCoreService.getGpsState() == ClientState.OFF){
                    MonitorFlags.updateAlarmCounters(false);

                    if(!Config.noGps && now - coreService.stateTimestamp > 600000){
                        if(coreService.isNetworkRegistered()) coreService.clearNetworkListener();
                    }
                }
            }
        }

        // Twenty 0 slots score 20 normally but 45 in OFF2, enough for the 38 threshold. Ten 2s
        // plus ten 0s score 50.
        if(sum_drive>=38f){
            MonitorFlags.movingSmoothly.set(true);
        }else{
            MonitorFlags.movingSmoothly.set(false);
        }

        // Accumulate for walking/motion
        if( (sum_motion >= 38.0f) || (mhist[2]>0&&(mhist[2]+mhist[0])>=15) ) {
            // sum_motion gets the same increments as sum_drive, so the first half of this test
            // matches movingSmoothly.
            MonitorFlags.activeMotion.set(true);
        }else{
            MonitorFlags.activeMotion.set(false);
        }

        // More than 12 light slots set lightMotion and, with GPS OFF, also wake location work.
        if(sum_light>12){
            if(AcxCoreService.getGpsState() == ClientState.OFF) wakeUpOnMotion();
            MonitorFlags.lightMotion.set(true);
        }else{
            MonitorFlags.lightMotion.set(false);
        }

        // sum reaches 11 with, for example, eleven slots of 1, 2 or 3, so no-data slots count
        // against stillness. lastMotionTime then moves to now.
        if(sum>= 11f){
            MonitorFlags.stayStill.set(false);
            lastMotionTime = currentTime;
        }else{
            MonitorFlags.stayStill.set(true);
        }

        return lastMotionTime;
    }


    /**
     * Derives the movement state from the motion state and the current GPS state
     * and notifies observers when it changes.
     * @param mode
     * @param service
     */
    private void updateMovementState(int mode, AcxCoreService service) {
        // Movement is 3 in OFF2. In ON, ON2 or WALK it is 2 for motion states 1 or 2 and 1
        // otherwise. In WAKEUP it is 2 for any motion state but 0 and unchanged for 0. Any other
        // GPS state gives 1. Each value is sent only when it differs from lastMovementState.
        ClientState currentState = AcxCoreService.getGpsState();
        if(currentState == ClientState.OFF2){
            int mvs = 3;
            if(mvs!=lastMovementState){
                setChanged();
                EventPayload payload = new EventPayload(EventType.MOVEMENT, mvs);
                notifyObservers(payload);
                lastMovementState = mvs;
            }
        } else if (currentState == ClientState.ON||currentState == ClientState.ON2||currentState == ClientState.WALK) {
            if (mode == 2 || mode == 1) {
                int mvs = 2;
                if (mvs != lastMovementState) {
                    setChanged();
                    EventPayload payload = new EventPayload(EventType.MOVEMENT, mvs);
                    notifyObservers(payload);
                    lastMovementState = mvs;
                }
            } else {
                int mvs = 1;
                if (mvs != lastMovementState) {
                    setChanged();
                    EventPayload payload = new EventPayload(EventType.MOVEMENT, mvs);
                    notifyObservers(payload);
                    lastMovementState = mvs;
                }
            }
        }else if (currentState == ClientState.WAKEUP) {
            if(mode!=0) {
                int mvs = 2;
                if(mvs!=lastMovementState){
                    setChanged();
                    EventPayload payload = new EventPayload(EventType.MOVEMENT,  mvs);
                    notifyObservers(payload);
                    lastMovementState = mvs;
                }
            }
        }else {
            int mvs = 1;
            if(mvs!=lastMovementState){
                setChanged();
                EventPayload payload = new EventPayload(EventType.MOVEMENT,  mvs);
                notifyObservers(payload);
                lastMovementState = mvs;
            }
        }
    }


    /**
     * Counts the last 5 motion flags into mhist and returns the most frequent one (-1 if none).
     */
    public int mostFrequentState(int[] mhist){
        // mhist must hold at least five zeroed counters, one per flag 0 to 4, and every history
        // value must lie in that range. Ties go to the lower flag, since only a strictly greater
        // count replaces the best. Because five slots are counted, some count is at least 1.
        for(int i=19;i>=15;i--) mhist[motionHistory[i]]++;
        int hist_max = 0, ind_max = -1;
        for(int i=0;i<5;i++) if(mhist[i]>hist_max) { hist_max = mhist[i]; ind_max = i; }
        return ind_max;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Called from detectMove only while GPS is OFF, on a motion trigger or on light motion. The
     * alarm counters are updated on every call, whatever the guard below decides.
     */
    private void wakeUpOnMotion(){
        MonitorFlags.updateAlarmCounters(true);
        // Skipped while the network listener is registered, so repeated triggers do not rerun the
        // controller. stateTimestamp feeds the 10-minute check in detectMove.
        if(!Config.noGps && MonitorFlags.shouldRunController() && !coreService.isNetworkRegistered()){
            coreService.startNetworkLocation();
            Logger.writeLog("MotionSensor", "[lifecycle] turn on alarm by motion, call controller task.");
            coreService.runControllerNow();
            coreService.stateTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * This implements the SensorEventListener interface and will be called
     * at the sensor delay specified.
     * @param event
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Runs on the sensor HandlerThread. The instance lock keeps it from interleaving with
        // detectMove, startListening and stopListening.
        Sensor sensor = event.sensor;
        synchronized(this) {
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                final long time = System.currentTimeMillis();
                accelX = event.values[0];
                accelY = event.values[1];
                accelZ = event.values[2];
                accelMagnitude = (float)Math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ);
                // Every accelerometer reading is stored, even when listening is false; only the
                // window timing below depends on listening.
                lastReading = new SpeedSample(time,accelX,accelY,accelZ,accelMagnitude,proximityValue);
                readingWindow.add(lastReading);
                if(listening) {
                    if (firstSampleTime == 0) {
                        firstSampleTime = time;
                    }
                    if (lastSampleTime == 0) {
                        lastSampleTime = time;
                    }
                    // Analyse the collected readings every 3 seconds on the main handler
                    if (time - firstSampleTime >= 3000) {
                        // Readings at 0 ms and later at 3020 ms close a 3020 ms window, which
                        // detectMove turns into one history slot; the next window starts at 3020.
                        windowDuration = time - firstSampleTime;
                        firstSampleTime = time;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    detectMove();
                                } catch (Exception e) {
                                    Logger.logError("ALMotionSensor", "Thread of detectMove() has a crash !!!" + e.getMessage());
                                }
                            }
                        });
                    }
                }
            } else if (sensor.getType() == Sensor.TYPE_PROXIMITY) {
                proximityValue = event.values[0];
            }
        }
    }

    /**
     * Calculates means and deviations of the acceleration readings.
     * result: 0 - rms of magnitude, 1-3 - squared deviation sums of x/y/z, 4 - mean magnitude,
     * 5-7 - mean x/y/z, 8-9 - unused (0)
     *
     * @return sum of squared magnitude deviations, or -1 if there are too few readings
     */
    private float analyzeReadings(List<SpeedSample> srList, float[] result) {

        // The list's last reading only supplies end. Both loops below start at size-2, so means
        // and deviations cover only the earlier readings, and two readings are the minimum for one
        // to be analysed.
        int size = srList.size();
        if(size<2) return -1.0f;
        long end = srList.get(size-1).time;
        long lastTime = end;
        int totalW = 0;
        float mAx=0f; float mAy=0f; float mAz=0f; float mPx=0f; float meanA = 0.0f;
        for (int i=size-2; i>=0; i--) {
            SpeedSample sr = srList.get(i);
            // Null entries are skipped and not counted, so totalW counts usable readings.
            if(sr != null) {
                long time = sr.time;
                int weight = (int)(lastTime - time);
                weight = 1;
                if(weight<0){
                    Logger.logError("ALAnalyzer", "weight<0 in analyzeSensorReadings");
                }else{
                    totalW+=weight;
                    lastTime = time;
                    mAx += sr.accelX * weight;
                    mAy += sr.accelY * weight;
                    mAz += sr.accelZ * weight;
                    meanA += sr.magnitude * weight;
                }
            }
        }

        // no usable readings, try to calculate next time
        if(totalW==0) return -1.0f;

        // For example, magnitudes 9.7 and 9.9 give meanA 9.8, sdA 0.02 and result[0] =
        // sqrt(0.02/2) = 0.1.
        mAx/=totalW; mAy/=totalW; mAz/=totalW;
        meanA /=totalW;

        float sdAx = 0.0f; float sdAy=0.0f; float sdAz=0.0f; float sdA = 0.0f;
        float sdPx = 0.0f;
        lastTime = end;

        // Squared deviations of acceleration in three axes and of total acceleration
        for (int i=size-2; i>=0; i--) {
            // A second pass over the same readings sums squared deviations from the means of the
            // first pass.
            SpeedSample sr = srList.get(i);
            if(sr == null) {
                Logger.writeLog("ALDetector", "reading is null at " + i + "/" + size);
            }else{
                long time = sr.time;
                lastTime = time;

                sdAx += (sr.accelX - mAx) * (sr.accelX - mAx);
                sdAy += (sr.accelY - mAy) * (sr.accelY - mAy);
                sdAz += (sr.accelZ - mAz) * (sr.accelZ - mAz);
                sdA += (sr.magnitude - meanA) * (sr.magnitude - meanA);
            }
        }

        if(sdA<0.0f) {
            Logger.writeLog("ALAnalyzer", "sd is NaN in analyzeSensorReadings");
            return -1.0f;
        }
        if(totalW == 0){
            Logger.writeLog("ALAnalyzer", "totalW=0 in analyzeSensorReadings");
            return -1.0f;
        }

        result[0] = (float) Math.sqrt(sdA/(float)totalW);
        result[1] = sdAx;
        result[2] = sdAy;
        result[3] = sdAz;
        result[4] = meanA;
        result[5] = mAx;
        result[6] = mAy;
        result[7] = mAz;
        result[8] = sdPx;
        result[9] = mPx;

        return sdA;
    }

    private boolean listening=true;

    /**
     * Each start builds a new HandlerThread whose Looper carries the sensor callbacks. The started
     * flag prevents a second thread while one is running.
     */
    public void startListening() {
        synchronized (this) {
            if (started) {
                return;
            }

            HandlerThread sensorListenerThread = new HandlerThread("SensorListenerThread");
            sensorListenerThread.start();
            sensorLooper = sensorListenerThread.getLooper();
            sensorHandler = new Handler(sensorLooper);

            // registerSensor runs only after sensorHandler exists, so callbacks are delivered on
            // the new thread.
            registerSensor();
            started = true;
        }
    }

    /**
     * The listener is removed before the Looper quits. Clearing started lets startListening run
     * again.
     */
    public void stopListening() {
        synchronized (this) {
            if (!started) {
                return;
            }
            unregisterSensor();
            if (sensorLooper != null) {
                sensorLooper.quit();
                sensorLooper = null;
            }

            sensorHandler = null;
            started = false;

            // Transition to unknown movement on cancel
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Reports motion 3 and movement 0, each only if it differs from the last value
                    // sent, then empties the reading buffer. This runs later on the main handler,
                    // outside this lock.
                    final int current_ms = 3;
                    if (current_ms != lastMotionState) {
                        setChanged();
                        Integer data_ms = current_ms;
                        EventPayload ms_payload = new EventPayload(EventType.MOTION, data_ms);
                        notifyObservers(ms_payload);
                        lastMotionState = current_ms;
                    }

                    int current_mvs = 0;
                    if (current_mvs != lastMovementState) {
                        setChanged();
                        Integer data_mvs = current_mvs;
                        EventPayload mvs_payload = new EventPayload(EventType.MOVEMENT, data_mvs);
                        notifyObservers(mvs_payload);
                        lastMovementState = current_mvs;
                    }

                    // clear short-term circular buffer
                    readingWindow.clear();
                }
            });
        }
    }

    /**
     * Latest stored reading, replaced by each accelerometer event.
     */
    private SpeedSample lastReading;

}

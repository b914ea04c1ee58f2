/*
 * Runs a GPS power state machine one tick per call to checkAndSwitch. Each tick reads the
 * service's current client state, recent location rows from UploadScheduler, and motion, wifi and
 * cell flags from MonitorFlags, then may move the service to another state through setClientState.
 * The private helpers turn recent rows into three-point speed samples, a time-weighted accuracy, a
 * high-speed time ratio and a centroid of positions. The counters on the instance carry over
 * between calls, so several rules fire only after a run of consecutive ticks. Most decisions
 * record trigger and outcome codes with GpsStateRecorder and commit them before returning.
 */
package com.ixnoria.context.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.ixnoria.context.core.SdkInfo.ClientState;
import com.ixnoria.context.internal.Logger;
import com.ixnoria.context.internal.GeoPoint;
import com.ixnoria.context.internal.GpsStateRecorder;
import com.ixnoria.context.internal.LocationRow;
import com.ixnoria.context.internal.UploadScheduler;
import com.ixnoria.context.internal.SpeedSample;
import com.ixnoria.context.internal.WifiScanManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The same instance must be reused across watchdog ticks, because the run counters live on it and
 * a new instance starts every run from zero.
 */
public class GpsStateController {
	private static final String logTag = GpsStateController.class.getSimpleName();

	/**
	 * The context, service, location manager and preferences are set once in the constructor and
	 * never reassigned here.
	 */
	protected Context context;
	protected AcxCoreService service;
	protected LocationManager locationManager;
	protected SharedPreferences preferences;
	/**
	 * Raised on each analysed tick whose speed ratio is negative, meaning no usable speed samples.
	 * It is cleared on any tick that finds OFF, and also once it passes 10 and a no-data check
	 * consumes it.
	 */
	protected int noDataCount = 0;
	/**
	 * Counts low-ratio ticks seen in ON or ON2, capped at 3. A later tick with a higher ratio does
	 * not lower it; only a tick that finds the state OFF resets it.
	 */
	protected int offPostponeCount = 0;
	/**
	 * Counts consecutive ON/ON2 ticks with stayStill or wifiEntranceFlag set, capped at 6. It is
	 * reset by a tick with neither flag set, or by a tick in OFF.
	 */
	protected int stayStillCount = 0;
	/**
	 * Assigned only at the very end of checkAndSwitch, so ticks that leave through an early return
	 * do not update it.
	 */
	protected ClientState lastGpsState = ClientState.ON;
	/**
	 * Grows on every tick without stayStill, activeMotion or motionNoData, in any state. It is reset only when one
	 * of them is set.
	 */
	private int walkCount = 0;
	/**
	 * Static, so it is shared by every instance. Each isCentroidMoved call that gets rows
	 * overwrites it, with null when the window holds no rows.
	 */
	private static GeoPoint lastCentroid;

	/**
	 * The service must already hold appContext. The preferences are the app's default
	 * SharedPreferences, which hold the forcewake_time deadline written in OFF and read in WAKEUP.
	 */
	public GpsStateController(AcxCoreService s) {
		this.context = s.appContext;
		this.service = s;
		this.locationManager = s.getLocationManager();
		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	/**
	 * Returns the last fix's speed in m/s only when the service's last upload is younger than
	 * Config.doubleBaseMs and the fix is under 50 m accuracy. Otherwise it returns -1, and
	 * comparisons such as speed >= 2 or speed > 5 then fail.
	 */
	private float getRecentSpeed(String provider){
		float currentSpeed = -1.0f;
		Location lastLoc = service.getLastLocationFor(provider);  //Get the last location record
		if (lastLoc != null) {
			long dataTime = service.getLastUploadTime();
			long now = System.currentTimeMillis();
			float accuracy = lastLoc.getAccuracy();

			// Freshness is judged by the last upload time, not by the fix's own time. For example,
			// a 30 m fix passes only while the last upload is within Config.doubleBaseMs of now.
			if (now - dataTime < Config.doubleBaseMs && accuracy < 50) {
				currentSpeed = lastLoc.getSpeed();
				Logger.writeLog(logTag, "Current speed: " + currentSpeed +
						", time@" + dataTime + "/" + now + ", a=" + accuracy);
			} else
				Logger.writeLog(logTag, "Current speed timestamp expired");
		}
		return currentSpeed;
	}
	
	/**
	 * Makes at most one state change per call. The order is: idle turn-off, counter reset in OFF,
	 * the hot-GPS watchdog, shared analysis for ON-like states, the driving shortcut, walk
	 * detection, and then one per-state branch. Each transition returns at once, so later checks
	 * never see a state it has just set.
	 */
	public void checkAndSwitch() {
		Logger.writeLog(logTag, "[autocheckin] [checkAndSwitch] watchdog.");

		// The state is read once, and every branch below tests this snapshot. That is why each
		// setClientState is followed by a return.
		ClientState gpsState = AcxCoreService.getGpsState();
		
		// Runs on every tick before any check, including ticks that then return early.
		service.turnOffGpsWhenIdle();

		long now = System.currentTimeMillis();

		// Clearing the counters here means the next ON or WAKEUP run counts postpones, no-data
		// ticks and still ticks from zero.
		if (gpsState == ClientState.OFF) {
			noDataCount = 0;
			offPostponeCount = 0;
			stayStillCount = 0;
		}
		
		// Hot GPS watchdog: stop hot GPS once its off time has passed.
        if (gpsState == ClientState.HOT) {
        	long gpsHotOffTimeInUtcMillis = service.getHotGpsOffTime();
        	// Until the off time passes, HOT matches none of the per-state branches below, so the
        	// tick only updates walkCount and commits.
        	if(now > gpsHotOffTimeInUtcMillis) {
        		Logger.writeLog(logTag, String.format("[autocheckin] [checkAndSwitch] hotGps watch dog, time to removeHotGps. (offTimeInUtc=%d)", gpsHotOffTimeInUtcMillis));
        		Logger.writeLog(logTag, "force stop GPS hot time");
        		// Returns without committing recorder flags or updating lastGpsState.
        		service.sendHotGpsOff();
        		return;
        	}
        }

		// setting up configurable parameters
		boolean enableCheckCurrentSpeed = true;
		// The window in seconds handed to getRecentLocationData for the speed-ratio analysis, here
		// 10 minutes.
		int gpsAnalyzePeriod = 600;
		// ======================================================================
		boolean checkSpeed = true;
		// In WAKEUP, a ratio at or above 0.3 sends the state to ON2.
		float highSpeedRatioOnLimit = 0.3f; // threshold for momentary GPS on in wakeup mode
		// A ratio from 0 up to 0.1 counts as low: in ON it feeds the postpone counter, and in
		// WAKEUP it shuts GPS off unless forceWake holds.
		float highSpeedRatioOffLimit = 0.1f; // speed ratio threshold for turning GPS off
		// ======================================================================
		boolean enableCheckAccuracy = false;
		// With enableCheckAccuracy false, the accuracy flags below are still computed and
		// recorded, but no accuracy branch can change the state.
		int accuracyAnalyzePeriod = 240;
		int lowAccuracyOffRadius = 45; // 45 meters
		int highAccuracyOnRadius = 15; // 15 meters
		// ======================================================================
		boolean enableNoDataCheck = true;
		// ======================================================================
		boolean enableDetectStayStill = true;
		// ======================================================================
		boolean enableCheckCentroid = true;
		// Caps, in seconds, how far back the centroid window reaches after GPS went off.
		int centroidSampleTime = 600;
		// Meters between the latest row and the centroid before the position counts as moved.
		int centroidDistanceLimit = 500;
		// ======================================================================
		int currentSpeedOffLimit = 2;


		float avgAccuracy = 0.0f;
		// States that skip the analysis block keep this 0.0, so OFF2 and OFF decisions never use
		// the ratio.
		float highSpeedRatio = 0.0f;
		float roundedRatio = 0.0f;
		int stayTime = 0, totalTime = 0;
		// OFF2 logs this value unchanged, so its log lines show 0.0.
		float currentSpeed = 0.0f;

		boolean cannotGetGPSFix = false;
		// Set when the last GPS fix is over a minute old. It blocks ON going to ON2 and sends ON2
		// back to ON.
		boolean noFixAndBackToOn = false;
		// 6 min = 360000 ms, halved to 3 min when stayStill is set or arrivalFlagD is clear.
		long noDataTimeLimit = 1000 * 60 * 6; // 6 min

		// cannot get GPS fix even in GPS ON mode.
		if (MonitorFlags.stayStill.get() || !MonitorFlags.arrivalFlagD.get()) {
			noDataTimeLimit = 1000 * 60 * 3; // 3 min
		}

		// Only these four states read recent rows and compute the ratio and accuracy. The other
		// states go straight to walk detection with the defaults above.
		if (gpsState == ClientState.ON || gpsState == ClientState.ON2 || gpsState == ClientState.WALK || gpsState == ClientState.WAKEUP) {
			// drivingCount of 2 or more sends these states to OFF2 before any data is read.
			if(MonitorFlags.drivingCount >= 2){
				Logger.writeLog(logTag, "go driving directly");
				service.setClientState(ClientState.OFF2, false);
				// Every recorded move to OFF in this method passes 2 as the last argument, and
				// ticks that keep the state pass 8.
				GpsStateRecorder.recordGpsState(gpsState, 1, 16);
				GpsStateRecorder.commitFlags();
				return;
			}
			
			List<LocationRow> recentData;
			try {
				// If the upload manager is closed, the tick ends here with nothing recorded or
				// committed.
				recentData = UploadScheduler.getInstance()
						.getRecentLocationData(gpsAnalyzePeriod, true);
			} catch (IllegalStateException ex) {
				Logger.logWithThread(logTag, "[rawdata] WARNING, manager closed: " + ex.getMessage());
				return;
			}
			// Speed ratio, accuracy and data freshness over the analysis period
            HashMap<String, Integer> debugInfo = new HashMap<String, Integer>();
            // Returns -1 when there are no speed samples or their total duration is 0. Both
            // debugInfo keys are filled in either case, so the unboxing on the next lines always
            // finds a value.
            highSpeedRatio = getHighSpeedRatio(1.0f, recentData, service, debugInfo);
            // Used only for logging; for example 0.12345 becomes 123.45, rounds to 123, and gives
            // 0.123.
            roundedRatio = (float) (Math.round(highSpeedRatio * 1000.0) / 1000.0);
            stayTime = debugInfo.get("highSpeedTime");
            totalTime = debugInfo.get("totalTime");

            // A negative ratio is the only thing that raises noDataCount.
            if (highSpeedRatio < 0) {
            	if (gpsState != ClientState.OFF){
            		noDataCount++;
            		Logger.writeLog(logTag,  "no data... count=" + noDataCount + ", gpsState=" + gpsState);
            	}
            }
			
			accuracyAnalyzePeriod = 240;  // 4 min
			// Returns 0 when the manager is closed or no row qualifies.
			avgAccuracy = getAverageAccuracy(accuracyAnalyzePeriod);
			// Any value that is not NaN is replaced: by the last GPS fix's own accuracy when that
			// fix is no older than Config.baseIntervalMs, otherwise by -1. The later checks
			// require a value above 0, so they ignore -1.
			if (!Float.isNaN(avgAccuracy)) {
				Location location = service.getLastLocationFor("gps");
				if(location != null && (now - service.getLastGpsDataTime()) <= Config.baseIntervalMs){
					avgAccuracy = location.getAccuracy();
				} else {
					avgAccuracy = -1.0f;
				}
			}
			Logger.writeLog(logTag, "GPS average accuracy: " + avgAccuracy
					+ "m in the past " + accuracyAnalyzePeriod + " seconds");
		}

		// Walk detection runs before the per-state checks, so it overrides them. ON, ON2 and
		// WAKEUP switch to WALK on the seventh tick in a row with none of stayStill, activeMotion or motionNoData
		// set. Any of those flags resets the count and sends WALK back to ON.
		if (!MonitorFlags.stayStill.get()
				&& !MonitorFlags.activeMotion.get()
				&& !MonitorFlags.motionNoData.get()) {
			// Counted in every state, including OFF and OFF2. The drivingCount shortcut above
			// returns first, so a driving tick never reaches this.
			walkCount++;
			// walkCount is not reset by the switch itself. Once it is past 6, any later tick that
			// finds ON, ON2 or WAKEUP with the three flags still clear switches to WALK again at
			// once.
			if (walkCount > 6 && (gpsState == ClientState.ON
					|| gpsState == ClientState.ON2 || gpsState == ClientState.WAKEUP)) {
				Logger.writeLog(logTag,  "go walking directly");
				service.setClientState(ClientState.WALK, false);
				GpsStateRecorder.recordGpsState(gpsState, 32, 32);
				GpsStateRecorder.commitFlags();
				return;
			}
		} else {
			walkCount = 0;
			if (gpsState == ClientState.WALK) {
				Logger.writeLog(logTag, "walking back to on");
				service.setClientState(ClientState.ON, false);
				GpsStateRecorder.recordGpsState(gpsState, 32, 1);
				GpsStateRecorder.commitFlags();
				return;
			}
		}

		Logger.writeLog(logTag, "Checking ... [CURRENT GPS STATE]" + gpsState);
		// Check current state
		if (gpsState == ClientState.STABLE_CWIFI) {
			// Leaves to OFF with no recorder entry and no commit, once the connection to a stable
			// access point is lost.
			if (!WifiScanManager.getInstance().getScanProcessor().isConnectedToStableAp()) {
				Logger.writeLog(logTag, "Wifi not connected to stable bssid anymore, jump out of STABLE_CWIFI state");
				service.setClientState(ClientState.OFF, false);
				return;
			}
		} else if (gpsState == ClientState.OFF2) { // moving with high speed
			// Check whether to turn on GPS if motion suddenly stops
			boolean gpsBackOn = false;
			// OFF2 returns to ON when movingSmoothly is clear or allStillOrUnknown is set. Resetting the wakeup time
			// makes ON's 5-minute timeout count from now.
			if (!MonitorFlags.movingSmoothly.get() || MonitorFlags.allStillOrUnknown.get()) {
				// This tick has no current speed, so the decision rests only on the two motion
				// flags.
				gpsBackOn = true;
				GpsStateRecorder.recordGpsState(gpsState, 512, 0);
			}
			if (gpsBackOn) { // GPS back to On mode
				Logger.writeLog(logTag, "Off2 ==> On, s=" + currentSpeed);
				service.setClientState(ClientState.ON, false);
				Logger.writeLog(logTag, "Not move smoothly, GPS back to work.");
				GpsStateRecorder.recordGpsState(gpsState, 0, 1);
				GpsStateRecorder.commitFlags();
				service.setLastWakeupTime(now);
				return;
			} else { 
				Logger.writeLog(logTag, "AcxUserStay in off2, s=" + currentSpeed);
				// Staying in OFF2 falls through to the shared commit at the end of the method.
				GpsStateRecorder.recordGpsState(gpsState, 0, 8);
			}
		} else if (gpsState == ClientState.ON || gpsState == ClientState.ON2) {
			// Decide whether to leave ON/ON2: driving mode, no fix, timeout,
			// no data, low accuracy, low speed ratio, staying still, or ON <-> ON2.

			boolean gpsoff2 = false;
			// Set when a known speed between 0 and 5 m/s is seen and the last wakeup was at least
			// Config.baseIntervalMs ago. Only ON acts on it, by moving to ON2.
			boolean backToOn2FromOn = false;
			boolean gpsOnTimeFlag = false;

			long lastGPSTime = service.getLastGpsDataTime();
			// no GPS fix in the last minute
			if ((now - lastGPSTime) > 60000){
				// For example, a last fix 70 s ago exceeds the 60000 ms limit.
				noFixAndBackToOn = true;
			}
			long lastGPSOnTime = service.getLastWakeupTime();

			// This timeout is measured from the last wakeup time, not from the last fix, and it
			// applies to ON2 as well as ON.
			if((now - lastGPSOnTime) > 300000){   // GPS on more than 5 mins
				gpsOnTimeFlag = true;
			}
			
			// With stayStill set or arrivalFlagD clear, a fix older than 3 minutes is enough;
			// otherwise it must be older than 6 minutes.
			if ((now - lastGPSTime) > noDataTimeLimit) {
				cannotGetGPSFix = true;
			}

			// A stale or low-accuracy fix gives -1, which sets none of the speed flags below.
			currentSpeed = getRecentSpeed("gps");
			// get all the flags
			boolean ismotionnodata = MonitorFlags.motionNoData.get();
			// A speed over 5 m/s wins over every other ON check, unless motionNoData is set.
			if (currentSpeed > 5.0f && !ismotionnodata) {
				gpsoff2 = true;
			    GpsStateRecorder.recordGpsState(gpsState, 1, 0);
			}

			if(!noFixAndBackToOn && currentSpeed > 0.0f && currentSpeed < 5.0f){		
				// more than base_interval
				if((now - lastGPSOnTime) >= Config.baseIntervalMs){
					backToOn2FromOn = true;
				}
			}

			boolean isCurrentSpeedHigh = false;

			// A speed from 2 up to 5 m/s, or higher while motionNoData is set, keeps the state for this
			// tick ahead of the no-data, accuracy and ratio checks.
			if (currentSpeed >= currentSpeedOffLimit) {
				// For example, 3 m/s or 7 m/s while motionNoData is set makes the state hold for
				// this tick; -1 never does.
				isCurrentSpeedHigh = true;
				GpsStateRecorder.recordGpsState(gpsState, 1, 0);
			}

			boolean noDataLimitReached = false;
			// It fires on the 11th no-data tick. The count is reset here even when an earlier
			// branch below wins, so the next run starts again from 0.
			if (noDataCount > 10) {
				noDataLimitReached = true;
				GpsStateRecorder.recordGpsState(gpsState, 2, 0);
				noDataCount = 0;
			}

			boolean isLowGPSAccuracy = false;
			if (!Float.isNaN(avgAccuracy) 
					&& avgAccuracy > 0.0f
					&& avgAccuracy > lowAccuracyOffRadius) {
				isLowGPSAccuracy = true;
				GpsStateRecorder.recordGpsState(gpsState, 4, 0);
			}

			boolean highSpeedRatioLimitReached = false;
			boolean highSpeedRatioNotEnoughCount = false;
			// currently in ON mode and we have locations to analysis.
			if (highSpeedRatio >=0  &&  highSpeedRatio <= highSpeedRatioOffLimit) {
				// With the ratio at 0.05 on ticks 1, 2 and 3, the count becomes 1, 2 and 3 and
				// each tick is postponed. On tick 4 the count stays at 3 and the limit is reached.
				// ON2 also raises this count, but only ON acts on it.
				if (offPostponeCount < 3) {
					offPostponeCount++;
					GpsStateRecorder.recordGpsState(gpsState, 8, 0);
					highSpeedRatioNotEnoughCount = true;
				} else {
					highSpeedRatioLimitReached = true;
					GpsStateRecorder.recordGpsState(gpsState, 8, 0);
				}
			}

			boolean stayStillLimitReached = false;

			// shut off GPS if user stays still
			boolean isStayStill = MonitorFlags.stayStill.get();
			boolean wifiIncreased = MonitorFlags.wifiEntranceFlag.get();
			// Each tick with stayStill or wifiEntranceFlag set raises the count, up to 6. The seventh
			// such tick in a row reaches the limit. Any tick with neither flag set restarts the
			// count.
			if (isStayStill || wifiIncreased) {
				if(stayStillCount >= 6){
					stayStillLimitReached = true;	
					GpsStateRecorder.recordGpsState(gpsState, 32, 0);
					GpsStateRecorder.recordGpsState(gpsState, 16, 0);
				} else {
					stayStillCount++;
				}
			} else {
				stayStillCount = 0;
			}

			// Priority order: fast speed to OFF2, no fix, 5-minute timeout, current-speed hold, no
			// data, accuracy, the speed ratio (ON only), staying still, ON2 to ON, and ON to ON2.
			if (gpsoff2) {
				Logger.writeLog(logTag, "On ==> Off2, s=" + currentSpeed);
				service.setClientState(ClientState.OFF2, false);
				Logger.writeLog(logTag, "Move smoothly, GPS take a break.");
				GpsStateRecorder.recordGpsState(gpsState, 0, 16);
				GpsStateRecorder.commitFlags();
				return;
			} else if (cannotGetGPSFix) {
				GpsStateRecorder.recordGpsState(gpsState, 1024, 2);
				GpsStateRecorder.commitFlags();
				service.setClientState(ClientState.OFF, false);
				Logger.writeLog(logTag,  "GPS no callback. Terminate GPS.");
				return;
			} else if(gpsOnTimeFlag){
				GpsStateRecorder.recordGpsState(gpsState, 4096, 2);
				GpsStateRecorder.commitFlags();
				service.setClientState(ClientState.OFF, false);
				Logger.writeLog(logTag,  "GPS timeout. Turn off GPS.");
				return;
			} else if (enableCheckCurrentSpeed && isCurrentSpeedHigh) {
				// A hold ends the tick here, so the stay-still and ON/ON2 switching checks are
				// skipped even if their counters reached a limit this tick.
				GpsStateRecorder.recordGpsState(gpsState, 0, 8);
				GpsStateRecorder.commitFlags();
				return;
			} else if (enableNoDataCheck && noDataLimitReached) {
				service.setClientState(ClientState.OFF, false);
				Logger.writeLog(logTag, "No GPS data. Shut down GPS.");
				Logger.writeLog(logTag, "[ON]=>[Off] No Data count: " + noDataCount);
				GpsStateRecorder.recordGpsState(gpsState, 0, 2);
				GpsStateRecorder.commitFlags();
				return;
			} else if (enableCheckAccuracy && isLowGPSAccuracy) {
				service.setClientState(ClientState.OFF, false);
				Logger.writeLog(logTag, "Low GPS accuracy. Shut down GPS.");
				Logger.writeLog(logTag, "[ON]=>[Off] low accuracy: " + avgAccuracy);
				GpsStateRecorder.recordGpsState(gpsState, 0, 2);
				GpsStateRecorder.commitFlags();
				return;
			} else if (checkSpeed & gpsState == ClientState.ON) {
				// A postponed tick returns here, so stay-still and ON/ON2 switching wait for a
				// later tick.
				if (highSpeedRatioNotEnoughCount) {  // off postponed
					Logger.writeLog(logTag,  "[ON]=>[Off]checkSpeed ratio=" + highSpeedRatio 
							+ "|offPostponeCount=" + offPostponeCount);
					GpsStateRecorder.recordGpsState(gpsState, 0, 8);
					GpsStateRecorder.commitFlags();
					return;
				} else if (highSpeedRatioLimitReached) {
					service.setClientState(ClientState.OFF, false);
					Logger.writeLog(logTag,  "Speed ratio terminate GPS");
					Logger.writeLog(logTag,  "[ON]=>[Off]checkSpeed ratio=" + highSpeedRatio 
							+ "|offPostponeCount=" + offPostponeCount);
					GpsStateRecorder.recordGpsState(gpsState, 0, 2);
					GpsStateRecorder.commitFlags();
					return;
				}
			}
			if (enableDetectStayStill && stayStillLimitReached) {
				service.setClientState(ClientState.OFF, false);
				Logger.writeLog(logTag,  "Wifi and sensor Shutdown GPS");
				Logger.writeLog(logTag, "[ON]Wifi and sensor shutdown GPS");
				GpsStateRecorder.recordGpsState(gpsState, 0, 2);
				GpsStateRecorder.commitFlags();
				return;
			} else if (gpsState==ClientState.ON2 && noFixAndBackToOn){
				GpsStateRecorder.recordGpsState(gpsState, 1024, 1);
				GpsStateRecorder.commitFlags();
				service.setClientState(ClientState.ON, false);
				Logger.writeLog(logTag,  "GPS back to on from on2.");
				return;
			} else if (gpsState==ClientState.ON && backToOn2FromOn){
				GpsStateRecorder.recordGpsState(gpsState, 1024, 32);
				GpsStateRecorder.commitFlags();
				service.setClientState(ClientState.ON2, false);
				Logger.writeLog(logTag,  "GPS goes to on2.");
				return;
			}
			// No rule fired, so the state is kept; the commit happens at the end of the method.
			GpsStateRecorder.recordGpsState(gpsState, 0, 8);
		} else if (gpsState == ClientState.OFF) {
			// GPS is off: wake it up when wifi, network location, centroid or cell id suggest motion
			int currTime = (int) (System.currentTimeMillis() / 1000);
			// Seconds since GPS went off, capped at 600. For example, 1000 s off gives 600, while
			// 120 s off gives 120, so the centroid only covers the time since GPS turned off, at
			// most 10 minutes.
			int lastGPSOffTime = (int) (service.getLastGpsOffTime() / 1000);
			int gpsOffGap = currTime - lastGPSOffTime;
			if (gpsOffGap > centroidSampleTime) {
				gpsOffGap = centroidSampleTime;
			}

			SharedPreferences.Editor editor = preferences.edit();
			boolean wifiDecrased = MonitorFlags.wifiExitFlag.get();
			boolean isStayStill = MonitorFlags.stayStill.get();

			// The stable-access-point check comes before every wake trigger and returns without
			// recording anything.
			if (WifiScanManager.getInstance().getScanProcessor().isConnectedToStableAp()) {
				Logger.writeLog(logTag, "Wifi connected to a stable bssid while in OFF");
				service.setClientState(ClientState.STABLE_CWIFI, false);
				return;
			}

			if (enableDetectStayStill && wifiDecrased && !isStayStill) {
				service.setClientState(ClientState.WAKEUP, false);
				// Sets the forceWake deadline 2 minutes ahead. Until it passes, WAKEUP will not
				// shut GPS off on low accuracy or a low ratio.
				editor.putLong("forcewake_time", System.currentTimeMillis() + 120000);
				editor.commit();
				Logger.writeLog(logTag, "Wifi decreased and detect motion, Wake up GPS");
				Logger.writeLog(logTag, "[OFF]=>[Wake]Wifi decreased and detect motion");
				GpsStateRecorder.recordGpsState(gpsState, 16, 4);
				GpsStateRecorder.recordGpsState(gpsState, 32, 4);
				GpsStateRecorder.commitFlags();
				return;
			}

			boolean networkLocChanged = MonitorFlags.networkLocationChanged.get();
			boolean cellIdChanged = MonitorFlags.cellIdChangedFlag.get();
			// Both flags are cleared after being read on every OFF tick that gets this far, even
			// when no wake follows, so a change counts only on that tick. The earlier returns
			// above leave both flags set.
			MonitorFlags.networkLocationChanged.set(false);
			MonitorFlags.cellIdChangedFlag.set(false);

			if (enableDetectStayStill && networkLocChanged && !isStayStill) {
				service.setClientState(ClientState.WAKEUP, false);
				// The network-location triggers give a longer deadline of 2.5 minutes.
				editor.putLong("forcewake_time", System.currentTimeMillis() + 150000);
				editor.commit();
				Logger.writeLog(logTag, "New network location and detect motion, wake up GPS.");
				Logger.writeLog(logTag, "[OFF]=>[Wake]Network Loc Changed and detect motion");
				GpsStateRecorder.recordGpsState(gpsState, 32, 4);
				GpsStateRecorder.recordGpsState(gpsState, 128, 4);
				GpsStateRecorder.commitFlags();
				return;
			} else if (networkLocChanged && wifiDecrased) {
				service.setClientState(ClientState.WAKEUP, false);
				editor.putLong("forcewake_time", System.currentTimeMillis() + 150000);
				editor.commit();
				Logger.writeLog(logTag, "New network location and wifi decreased, wake up GPS.");
				Logger.writeLog(logTag, "[OFF]=>[Wake]Network Loc Changed and wifi decreased");
				GpsStateRecorder.recordGpsState(gpsState, 16, 4);
				GpsStateRecorder.recordGpsState(gpsState, 128, 4);
				GpsStateRecorder.commitFlags();
				return;
			}

			// The centroid check is skipped while clientState is 5.
			if (enableCheckCentroid && (MonitorFlags.clientState != 5)) {
				// True only when the latest row is more than 500 m and less than 100 km from the
				// centroid of the window.
				boolean isCentroidMoved = isCentroidMoved(gpsOffGap, centroidDistanceLimit);
				if (enableDetectStayStill && isCentroidMoved && !isStayStill) {
					service.setClientState(ClientState.WAKEUP, false);
					Logger.writeLog(logTag,  "Centroid moved and detect motion, wake up GPS");
					Logger.writeLog(logTag,  "[OFF]=>[Wake]Centroid moved and detect motion");
					GpsStateRecorder.recordGpsState(gpsState, 32, 4);
					GpsStateRecorder.recordGpsState(gpsState, 64, 4);
					GpsStateRecorder.commitFlags();
					return;
				} else if (isCentroidMoved && wifiDecrased) {
					service.setClientState(ClientState.WAKEUP, false);
					Logger.writeLog(logTag,  "Centroid moved and Wifi decreased, wake up GPS");
					Logger.writeLog(logTag,  "[OFF]=>[Wake]Centroid moved and wifi decreased.");
					GpsStateRecorder.recordGpsState(gpsState, 16, 4);
					GpsStateRecorder.recordGpsState(gpsState, 64, 4);
					GpsStateRecorder.commitFlags();
					return;
				}
			} 

			boolean ismovesmoothly = MonitorFlags.movingSmoothly.get();
			// Smooth motion plus a network-location change wakes GPS even when stayStill is set.
			if (ismovesmoothly && networkLocChanged) {
				service.setClientState(ClientState.WAKEUP, false);
				Logger.writeLog(logTag,  "Smooth driving and new network location, wake up GPS");
				Logger.writeLog(logTag,  "[OFF]=>[Wake] Detect smooth driving and new network location");
				GpsStateRecorder.recordGpsState(gpsState, 512, 4);
				GpsStateRecorder.recordGpsState(gpsState, 128, 4);
				GpsStateRecorder.commitFlags();
				return;
			} else if (cellIdChanged && !isStayStill) {
				service.setClientState(ClientState.WAKEUP, false);
				Logger.writeLog(logTag,  "New cell id and detect motion, wake up GPS");
				Logger.writeLog(logTag,  "[OFF]=>[Wake] new cell id and detect motion");
				GpsStateRecorder.recordGpsState(gpsState, 512, 4);
				GpsStateRecorder.recordGpsState(gpsState, 2048, 4);
				GpsStateRecorder.commitFlags();
				return;
			}

			// No trigger fired, so GPS stays off; the cell and network flags have already been
			// cleared.
			GpsStateRecorder.recordGpsState(gpsState, 0, 8);
		} else if (gpsState == ClientState.WAKEUP) {
			// Wakeup period: decide on current speed, accuracy, speed ratio and fix availability
			// whether to go to ON2, OFF2 or OFF.

			boolean checkSpeedOverride = false;
			// A wake from OFF by the wifi or network-location trigger holds until its stored
			// deadline passes.
			boolean forceWake = preferences.getLong("forcewake_time", 0) > System.currentTimeMillis();

			// WAKEUP uses its own freshness rule: the last GPS fix must be within
			// Config.doubleBaseMs and under 36 m accuracy, or the speed stays -1.
			Location lastLoc = service.getLastLocationFor("gps");
			currentSpeed = -1;
			if (lastLoc != null){
				long lastGPSTime = service.getLastGpsDataTime();
				if(lastGPSTime > (System.currentTimeMillis() - Config.doubleBaseMs) && lastLoc.getAccuracy() < 36){
					currentSpeed = lastLoc.getSpeed();
					// The stored maximum only rises here. One fresh fix at 2 m/s or more therefore
					// keeps checkSpeedOverride set on each later WAKEUP tick with a fresh fix, for
					// as long as the service keeps that maximum.
					if(currentSpeed > service.getMaxWakeupSpeed())
						service.setMaxWakeupSpeed(currentSpeed);
					if(service.getMaxWakeupSpeed() >= currentSpeedOffLimit){
						GpsStateRecorder.recordGpsState(gpsState, 1, 0);
						checkSpeedOverride = true;
					}
				} else {
					Logger.writeLog(logTag, "Current speed timestamp expired");
				}
			}

			boolean checkAccuracyOnOverride = false;
			boolean checkAccuracyOffOverride = false;

			if (!Float.isNaN(avgAccuracy) 
					&& avgAccuracy > 0.0f) {
				if (avgAccuracy > lowAccuracyOffRadius) { // 45 meters
					// While the forceWake deadline holds, low accuracy never raises the off flag.
					if (!forceWake) {
						checkAccuracyOffOverride = true;
						GpsStateRecorder.recordGpsState(gpsState, 4, 0);
					}
				} else if (avgAccuracy < highAccuracyOnRadius) { // 15 meters
					checkAccuracyOnOverride = true;
					GpsStateRecorder.recordGpsState(gpsState, 4, 0);
				}
			}


			boolean checkSpeedOnOverride = false;
			boolean checkSpeedOffOverride = false;
			boolean noDataLimitReached = false;
			// Three bands: 0.3 or above turns on; 0 to 0.1 turns off; anything else, including -1,
			// only reaches the no-data check. For example, a ratio of 0.2 or -1 goes to the last
			// band.
			if (highSpeedRatio >= highSpeedRatioOnLimit) { // 0.3
				checkSpeedOnOverride = true;
				Logger.writeLog(logTag,
						"Wakeup Checking... ratio: " + roundedRatio + ", "
						+ stayTime + "/" + totalTime
						+ ". Turning on GPS...");
				Logger.writeLog(logTag,  "[WAKE]=>[On] high speed ratio: "
						+ highSpeedRatio);
				GpsStateRecorder.recordGpsState(gpsState, 8, 0);
			} else if (highSpeedRatio <= highSpeedRatioOffLimit && highSpeedRatio >=0) { // 0.1
				if (!forceWake) {
					checkSpeedOffOverride = true;
					Logger.writeLog(logTag, "Speed Checking... ratio: "
							+ roundedRatio + ", " + stayTime + "/" + totalTime
							+ ". Shut down GPS... [WAKE]=>[Off] high speed ratio: " 
							+ highSpeedRatio);
					GpsStateRecorder.recordGpsState(gpsState, 8, 0);
				}
			} else {
				// In WAKEUP, noDataCount is consumed only in this band, so a run of ticks with
				// usable ratios leaves it untouched.
				if (enableNoDataCheck && noDataCount > 10) {
					noDataLimitReached = true;
					Logger.writeLog(logTag,  "No GPS data. Shut down GPS. [ON]=>[Off] No Data count: " + noDataCount);
					noDataCount = 0;
					GpsStateRecorder.recordGpsState(gpsState, 2, 0);
				}
			}

			boolean gpsoff2 = false;
			// get all the flags
			boolean ismotionnodata = MonitorFlags.motionNoData.get();
			// A fresh fix above 5 m/s sends WAKEUP to OFF2 unless motionNoData is set. This check
			// comes after the no-fix and still checks below.
			if (currentSpeed > 5.0f && !ismotionnodata) {
				gpsoff2 = true;
				GpsStateRecorder.recordGpsState(gpsState, 1, 0);
			}

			long lastGPSTime = service.getLastGpsDataTime();
			if ((now - lastGPSTime) > noDataTimeLimit) {
				cannotGetGPSFix = true;
			}

			boolean wifiIncreased = MonitorFlags.wifiEntranceFlag.get();
			boolean networkLocChanged = MonitorFlags.networkLocationChanged.get();
			boolean isStayStill = MonitorFlags.stayStill.get();
			
			// Priority order: no fix, still with more wifi, fast to OFF2, the max-speed hold to
			// ON2, forceWake, accuracy, and then the speed ratio.
			if (cannotGetGPSFix) { // GPS no callback, shutdown GPS
				GpsStateRecorder.recordGpsState(gpsState, 1024, 2);
				service.setClientState(ClientState.OFF, false);
				Logger.writeLog(logTag,  "GPS no callback. Shutdown GPS.");
				GpsStateRecorder.commitFlags();
				return;
			} else if (wifiIncreased && !networkLocChanged && isStayStill) {
				service.setClientState(ClientState.OFF, false);
				Logger.writeLog(logTag, "Wifi, network location and motion Shutdown GPS");
				Logger.writeLog(logTag,  "[Wakeup]Wifi, network location and motion shut down GPS.");
				GpsStateRecorder.recordGpsState(gpsState, 16, 0);
				GpsStateRecorder.recordGpsState(gpsState, 128, 0);
				GpsStateRecorder.recordGpsState(gpsState, 32, 0);
				GpsStateRecorder.recordGpsState(gpsState, 0, 2);
				GpsStateRecorder.commitFlags();
				return;
			} else if (gpsoff2) {// go to off2 from wake
				Logger.writeLog(logTag, "Wakeup ==> Off2, s=" + currentSpeed);
				service.setClientState(ClientState.OFF2, false);
				Logger.writeLog(logTag,  "Fast enough. Enter driving mode.");
				GpsStateRecorder.recordGpsState(gpsState, 0, 16);
				GpsStateRecorder.commitFlags();
				return;
			}
			
			// Moves to ON2 once the stored maximum speed reaches 2 m/s. This is checked before
			// forceWake, so it can end a forced wake early.
			if (enableCheckCurrentSpeed && checkSpeedOverride) { 
				service.setClientState(ClientState.ON2, false);
				Logger.writeLog(logTag, "High current speed. Turning GPS on...");
				Logger.writeLog(logTag,  "[WAKE]=>[On]current speed: " 
						+ service.getMaxWakeupSpeed() + "m/s");
				GpsStateRecorder.recordGpsState(gpsState, 0, 32);
				GpsStateRecorder.commitFlags();
				return;
			} else if (forceWake) {
				GpsStateRecorder.recordGpsState(gpsState, 0, 8);
				GpsStateRecorder.commitFlags();
				return;
			} else if (enableCheckAccuracy && checkAccuracyOffOverride) {
				service.setClientState(ClientState.OFF, false);
				Logger.writeLog(logTag, "Low GPS accuracy. Shut down GPS.");
				Logger.writeLog(logTag, "[WAKEUP]checkAccuracy Low GPS accuracy. Accuracy=" 
						+ avgAccuracy + "m. Shut down GPS.");
				GpsStateRecorder.recordGpsState(gpsState, 0, 2);
				GpsStateRecorder.commitFlags();
				return;
			} else if (enableCheckAccuracy && checkAccuracyOnOverride) { 
				service.setClientState(ClientState.ON2, false);
				Logger.writeLog(logTag, "High GPS accuracy. Turning GPS on...");
				Logger.writeLog(logTag, "[WAKEUP]checkAccuracy High GPS accuracy. Accuracy=" 
						+ avgAccuracy + "m. Turning GPS on...");
				GpsStateRecorder.recordGpsState(gpsState, 0, 32);
				GpsStateRecorder.commitFlags();
				return;
			} else if (checkSpeed) {
				if (checkSpeedOnOverride) { 
					service.setClientState(ClientState.ON2, false);
					Logger.writeLog(logTag, "Speed ratio turn GPS on.");
					GpsStateRecorder.recordGpsState(gpsState, 0, 32);
					GpsStateRecorder.commitFlags();
					return;
				} else if (checkSpeedOffOverride) { 
					service.setClientState(ClientState.OFF, false);
					Logger.writeLog(logTag, "Speed ratio shut down GPS.");
					GpsStateRecorder.recordGpsState(gpsState, 0, 2);
					GpsStateRecorder.commitFlags();
					return;
				} else if (noDataLimitReached) {
					service.setClientState(ClientState.OFF, false);
					Logger.writeLog(logTag, "No GPS data. Shut down GPS.");
					GpsStateRecorder.recordGpsState(gpsState, 0, 2);
					GpsStateRecorder.commitFlags();
					return;
				}
			}

			// None of the WAKEUP rules fired, so the state is kept.
			GpsStateRecorder.recordGpsState(gpsState, 0, 8);
		}
		// This shared commit covers only ticks that kept their state or matched no branch; every
		// transition has already committed and returned.
		GpsStateRecorder.commitFlags();
		lastGpsState = gpsState;
	}

	/**
	 * Averages the rows from the last gpsOffGap seconds into a centroid and measures from it to
	 * the row with the newest timestamp. A closed manager returns false.
	 */
	private boolean isCentroidMoved(int gpsOffGap, int centroidDistanceLimit) {
		boolean isCentroidMoved = false;
		List<LocationRow> recentDataCentroid;
		try {
			recentDataCentroid = UploadScheduler.getInstance().getRecentLocationData(gpsOffGap, false);
		} catch (IllegalStateException ex) {
			Logger.logWithThread(logTag, "[rawdata] WARNING, manager closed: " + ex.getMessage());
			return isCentroidMoved;
		}
		GeoPoint centroid = computeCentroid(recentDataCentroid);
		lastCentroid = centroid;
		LocationRow lastPoint = getLatestRow(recentDataCentroid);

		// An empty window yields a null centroid, which is caught here before the latest row is
		// used.
		if ((centroid == null)) {
			Logger.writeLog(logTag,  "Centriod is null when checking centroid in GPS OFF");
		} else if ((lastPoint == null)) {
			Logger.writeLog(logTag, "Last point is null when checking centroid in GPS OFF");
		} else {
			// distanceBetween writes the distance into dist[0], so only that slot is read.
			float[] dist = new float[5];
			// A zero latitude or longitude on either point skips the distance test and leaves the
			// result false.
			if (lastPoint.getLatE6() != 0 && lastPoint.getLngE6() != 0 && centroid.getLatE6() != 0 && centroid.getLngE6() != 0) {
				Location.distanceBetween(lastPoint.getLatE6()/1e6, lastPoint.getLngE6()/1e6, centroid.getLatE6()/1e6, centroid.getLngE6()/1e6, dist);
				float distance = dist[0];
				int distanceMeters = (int)distance;
				// For example, 600 m counts as moved, while 150 km is rejected by the 100 km upper
				// bound.
				if (distance > centroidDistanceLimit && distance<100000) {
					Logger.writeLog(logTag, "centroid moved " + distanceMeters + "m");
					isCentroidMoved = true;
				}
			}
		}
		
		return isCentroidMoved;
	}

	/**
	 * speedLowerBound is the speed, in m/s, at or above which a sample's duration counts as
	 * high-speed time. The caller passes 1.0.
	 */
	private float getHighSpeedRatio(float speedLowerBound,
			List<LocationRow> recentData, AcxCoreService gsService,
			HashMap<String, Integer> debugInfo) {

		List<SpeedSample> speedList = getSpeedList(recentData, gsService);

		float ratio = 0.0f;
		// Fewer than three rows, or windows whose timestamps are all equal, give an empty list,
		// which is reported as -1.
		if(speedList.size() == 0) {	
			Logger.writeLog("ALAnalyzer", "speed list is empty. buffer row list: " + recentData.toString());
			debugInfo.put("highSpeedTime", new Integer(0));
			debugInfo.put("totalTime", new Integer(0));
      		ratio = -1.0f;
		} else {
			ratio = calcHighSpeedRatio(speedList, speedLowerBound, debugInfo);
		}
		return ratio;
	}

	/**
	 * Coordinates are summed in long. The integer division truncates the average before the float
	 * multiply, so the rounding step only rounds a whole number. For example, latE6 values 100,
	 * 101 and 101 give 302 / 3 = 100.
	 */
	private GeoPoint computeCentroid(List<LocationRow> samples) {
		long latE6 = 0, lngE6 = 0;
		int size = 0;
		for (LocationRow sample : samples) {
			latE6 = latE6 + sample.getLatE6();
			lngE6 = lngE6 + sample.getLngE6();
			size++;
		}

		if (size == 0)
			return null;

		GeoPoint centroid = new GeoPoint(Math.round((latE6/size)*1.0f), Math.round((lngE6/size)*1.0f));
		return centroid;
	}

	/**
	 * Returns high-speed duration divided by total duration. For example, samples of (0.5 m/s, 10
	 * s), (2.0, 20 s) and (50, 10 s): the 50 is skipped, the total is 30 and the high-speed time
	 * is 20, giving about 0.667.
	 */
	private float calcHighSpeedRatio(List<SpeedSample> speedList,
			float speedHigherBound, HashMap<String, Integer> debugInfo) {
		float ratio = 0.0f;

		int totalTime = 0;
		int highSpeedTime = 0;
		for (SpeedSample sample : speedList) { // looping speed list and collecting all states
			// Samples above 45 m/s are left out of both the numerator and the denominator.
			if (sample.speed > 45.0f) {
				continue; // skip this
			}
			// A negative speed is logged but still counted in the total time.
			if (sample.speed < 0.0f)
				Logger.writeLog("computeHighSpeedRatio", "AcxError: negative speed: " + sample.speed);
			if (sample.speed >= speedHigherBound) {
				highSpeedTime += sample.duration;
			}
			totalTime += sample.duration;
		}

		debugInfo.put("highSpeedTime", new Integer(highSpeedTime));
		debugInfo.put("totalTime", new Integer(totalTime));

		if (totalTime > 0) { // regular case
			ratio = (highSpeedTime * 1.0f / totalTime);
		} else { // this happens when all locations are with the same time stamp
			Logger.writeLog("ALAnalyzer","total time is 0. Speed list: "+ speedList.toString());
			ratio = -1.0f;
		}

		return ratio;
	}

	/**
	 * Returns buildSpeedList's result for a list of any size.
	 */
	private List<SpeedSample> getSpeedList(List<LocationRow> recentData,
			AcxCoreService gsService) {

		List<SpeedSample> speedList;
		if (recentData.size() > 9) {
			speedList = buildSpeedList(recentData, gsService);
		} else {
			speedList = buildSpeedList(recentData, gsService);
		}
		return speedList;
	}

	private float getAverageAccuracy(int durationInSeconds) {
		List<LocationRow> recentData;
		try {
			recentData = UploadScheduler.getInstance().getRecentLocationData(durationInSeconds, true);
		} catch (IllegalStateException ex) {
			Logger.logWithThread(logTag, "[rawdata] WARNING, manager closed: " + ex.getMessage());
			// A closed manager gives 0, which later checks treat like no accuracy data.
			return 0.0f;
		}
		return calcWeightedAccuracy(recentData);
	}

	/**
	 * Walks the rows from the last index to the first, skipping rows whose state value is below
	 * WAKEUP's and rows with no accuracy. Each kept row is weighted by the gap to the previously
	 * kept row's time, starting from now. For example, with now = 1000 and rows [960 with 3000,
	 * 990 with 2000], the row at 990 gets weight 10 × 20 and the row at 960 gets 30 × 30. That is
	 * 1100 over a weight of 40, or 27.5.
	 */
	private float calcWeightedAccuracy(List<LocationRow> recentData) {
		float avg = 0.0f;
		if (recentData == null || recentData.size() == 0) {
			return avg;
		}
		int totalW = 0;
		int now = (int) (System.currentTimeMillis() / 1000);
		long lastTime = now;
		for ( int i=recentData.size()-1; i >= 0; --i ) {
			LocationRow row = recentData.get(i);
			if (row.getGpsState().getValue() < ClientState.WAKEUP.getValue()) {
				// skip points recorded below the WAKEUP state
			} else {
				long time = row.getLogTimeInUtcSeconds();
				int accuracyE2 = row.getAccuracyE3();
				// The stored accuracy value is scaled by 0.01 below. A value of 0 or less marks a
				// row without accuracy.
				if (accuracyE2 <= 0) continue; // no accuracy data
				long weight = lastTime - time;
				lastTime = time;
				totalW += weight; 
				// weighted by the time span each point covers
				avg += weight*(accuracyE2*0.01f);
			}
		}

		// When no row qualifies, avg is still 0 and is returned without dividing.
		if (totalW > 0) {
			avg /= totalW;
		}

		return avg;
	}

	/**
	 * Builds one sample from each window of three consecutive rows, so n rows give at most n - 2
	 * samples. Each sample holds a speed in m/s, a center time and half the window's span as its
	 * duration.
	 */
	private List<SpeedSample> buildSpeedList(List<LocationRow> recentData,
			AcxCoreService gsService) {
		ArrayList<SpeedSample> speedList = new ArrayList<SpeedSample>();

		float[] dist = new float[5];
		float speed;
		int rowListSize = recentData.size();
		for (int i = 0; i < rowListSize-2; i++) {
			float dist02, dist01, dist12;
			LocationRow firstPoint, middlePoint, lastPoint;
			long timeSpan = 0, time;
			int timeDiff;
			speed = 0;

			firstPoint = recentData.get(i);
			middlePoint = recentData.get(i + 1);
			lastPoint = recentData.get(i + 2);

			Location.distanceBetween(firstPoint.getLatE6() / 1e6,
					firstPoint.getLngE6() / 1e6, lastPoint.getLatE6() / 1e6,
					lastPoint.getLngE6() / 1e6, dist);
			dist02 = dist[0];

			Location.distanceBetween(firstPoint.getLatE6() / 1e6,
					firstPoint.getLngE6() / 1e6, middlePoint.getLatE6() / 1e6,
					middlePoint.getLngE6() / 1e6, dist);
			dist01 = dist[0];

			Location.distanceBetween(middlePoint.getLatE6() / 1e6,
					middlePoint.getLngE6() / 1e6, lastPoint.getLatE6() / 1e6,
					lastPoint.getLngE6() / 1e6, dist);
			dist12 = dist[0];

			// When the path through the middle point is at least twice the direct distance, the
			// middle point is treated as a detour and only the end-to-end distance is used. If the
			// first and last points coincide, dist02 is 0, so this branch always applies and the
			// speed is 0.
			if (dist01 + dist12 >= 2 * dist02) {
				timeSpan = lastPoint.getLogTimeInUtcSeconds() - firstPoint.getLogTimeInUtcSeconds();
				if(timeSpan == 0) {
					// time is 0. do nothing
					continue;
				}
				// For example, 200 m in 20 s gives 10 m/s, timed at the midpoint of the two end
				// times.
				speed = dist02 / timeSpan;
				time = Math.round((firstPoint.getLogTimeInUtcSeconds() + lastPoint.getLogTimeInUtcSeconds()) / 2);
			} else {
				long time01 = middlePoint.getLogTimeInUtcSeconds() - firstPoint.getLogTimeInUtcSeconds();
				long time12 = lastPoint.getLogTimeInUtcSeconds() - middlePoint.getLogTimeInUtcSeconds();
				if (time01 == 0 && time12 == 0) {
					// all same time. jump to next iteration
					continue;
				} else if (time01 == 0) {
					// With one leg lasting 0 s, half of the other leg's speed is used.
					speed = (dist12 / time12) / 2.0f;
				} else if (time12 == 0) {
					speed = (dist01 / time01) / 2.0f;
				} else {
					// For points 0 m, 100 m and 200 m at t = 0, 10 and 20 s: dist02 is 200, which
					// is below 400, so the speed is 10 / 2 + 10 / 2 = 10 m/s.
					speed = (dist01 / time01) / 2.0f + (dist12 / time12) / 2.0f;
				}
				time = middlePoint.getLogTimeInUtcSeconds();
			}

			// A negative speed, possible only when the timestamps go backwards, stops the scan and
			// returns the samples built so far.
			if (speed < 0) {
				Logger.writeLog("ALAnaylzer", "AcxError: speed less than 0! speed=" + speed);
				return speedList;
			}
			// Half the window span in whole seconds; for example, a 21 s span gives 10.
			timeDiff = Math.round((lastPoint.getLogTimeInUtcSeconds() - firstPoint.getLogTimeInUtcSeconds()) / 2);
			speedList.add(new SpeedSample(speed, time, timeDiff));
		}

		return speedList;
	}

	/**
	 * Returns the row with the largest timestamp, keeping the earliest index on ties. An empty
	 * list gives LocationRow.EMPTY instead of null.
	 */
	private LocationRow getLatestRow(List<LocationRow> recentData) {
		long time = -1;
		int maxIndex = -1;
		for (int i = 0; i < recentData.size(); i++) {
			long t = recentData.get(i).getLogTimeInUtcSeconds();
			if (t > time) {
				time = t;
				maxIndex = i;
			}
		}

		if (maxIndex >= 0) {
			return recentData.get(maxIndex);
		} else {
			return LocationRow.EMPTY;
		}
	}
}

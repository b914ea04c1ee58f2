package com.ixnoria.context.internal;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import com.ixnoria.context.core.Config;
import com.ixnoria.context.core.SdkInfo.ClientState;
import com.ixnoria.context.core.MonitorFlags;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Compares each new scan with up to 10 recent ones, which are kept in an 80-slot ring. The result
 * drives the entrance, exit and alarm flags in MonitorFlags. Each context is also queued, up to 30
 * at a time, for drainPendingContexts.
 */
public final class WifiScanProcessor {

	static final String logTag = WifiScanProcessor.class.getSimpleName();
	
	// Note the current implementation uses a CircularBuffer with a capacity of 80.
	private final CircularBuffer<WifiContext> contextBuffer;
	private final BlockingQueue<WifiContext> pendingContexts;
	private final Object pendingQueueLock = new Object();
	private WifiContext lastWifiContext = null;
	private long stableApStartTime = 0;
	private boolean connectedToStableAp = false;
	private final Set<String> wifiStayBssids;
	
  private int enterCount = 0;
  /**
   * Starts at 3, so an exit needs three dissimilar scans in a row (3 -> 2 -> 1 -> 0). An entrance
   * needs enterCount to reach 3 through three similar scans in a row.
   */
  private int exitCount = 3;
  /**
   * Similarity flags (1 or 0) of the last 10 processed scans, with the oldest at index 0.
   */
  private int[] similarityHistory = new int[10];
	
	public WifiScanProcessor() {
		contextBuffer = new CircularBuffer<WifiContext>(80);
		pendingContexts = new LinkedBlockingQueue<WifiContext>(30);
		wifiStayBssids = new HashSet<String>();
		assert contextBuffer != null : "Circular buffer must not be null.";
		assert wifiStayBssids != null : "WiFi stay BSSID set must not be null.";
	}
	
	public List<ScanResult> getLastScanResults() {
		return lastWifiContext != null ? lastWifiContext.getScanResults() : null;
	}
	
	public long getLastScanTime() {
		return lastWifiContext != null ? lastWifiContext.getTime() : 0;
	}
	
	public int getLastScanResultCount() {
		List<ScanResult> lastScanResultList = lastWifiContext != null ? lastWifiContext.getScanResults() : null;
		return lastScanResultList != null ? lastScanResultList.size() : 0;
	}
	
	public WifiInfo getLastConnectedWifiInfo() {
		return lastWifiContext != null ? lastWifiContext.getConnectedApWifiInfo() : null;
	}
	
	public ArrayList<WifiContext> drainPendingContexts() {
		ArrayList<WifiContext> contextsList = new ArrayList<WifiContext>();
		synchronized (pendingQueueLock) {
			Logger.writeLog(logTag, "getPendingWifiScanJsonStrings(): " + pendingContexts.size());
			pendingContexts.drainTo(contextsList);
		}
		return contextsList;
	}
	
	public void startProcessing(WifiContext currentWifiContext) {
		Logger.writeLog(logTag, "[wifi shc]: start processing wifi data");
	}

	public void processWifiContext(WifiContext currentWifiContext, ClientState currentGpsState) {
		if (currentGpsState == null) {
			throw new IllegalArgumentException("currentGpsState cannot be null.");
		}
		// ---------------------
		// Check if wifi scan is empty
		// ---------------------
		if (currentWifiContext == null || currentWifiContext.getScanResults().isEmpty()) {
		  if (Config.useGps) {
    		if (containsNonEmptyScan(contextBuffer)) {
    			// the buffer contains non-empty scan, while the current scan is empty.
    			Logger.writeLog(logTag, "[wifi] current scan is empty, but buffer contains non-empty scan => Set WIFI_EXIT to true.");
    			MonitorFlags.wifiExitFlag.set(true);
    		} else {
    			Logger.writeLog(logTag, "[wifi] current scan is empty, and buffer doesn't contain non-empty scan => do nothing.");
    		}
		  }
			return;
		}
		// ---------------------
		// Compute similarity metric
		// ---------------------
		final long currentScanTime = currentWifiContext.getTime();
		final List<ScanResult> currentScanResultList = currentWifiContext.getScanResults();
		if (currentScanResultList.isEmpty()) {
			Logger.logError(logTag, "currentScanResult must not be empty.");
		}
		// Static info about the current scan
		final int currentScanMaxLevel = WifiUtils.maxLevel(currentScanResultList);
		final String bssidOfCurrentMaxLevel = currentScanResultList.get(0).BSSID;
		// Dynamic info related different scans
		int maxBufferedLevel = Integer.MIN_VALUE;
		int maxDecreaseOfMaxLevel = Integer.MIN_VALUE;
		int countRecentScansContainingCurrentMaxBssid = 0;
		float minSimilarityScore = Float.MAX_VALUE;
		float averageSimilarityScore = 0;
		int countBufferSample = 0;
		float sumSimilarityScore = 0;
		// Travers the buffer
		final int recentWifiContextBufferSize = Math.min(contextBuffer.capacity(), 10);
		final int currentHead = contextBuffer.getHead();
		for (int i = 0; i < recentWifiContextBufferSize; i++) {
			WifiContext bufferedInfo = contextBuffer.get(currentHead-i);
			if (bufferedInfo == null) {
				Logger.writeLog(logTag, "[wifi] bufferedInfo=null, skip.");
				continue;
			}
			final List<ScanResult> bufferedScanResultList = bufferedInfo.getScanResults();
			final long bufferedTime = bufferedInfo.getTime();
			// A context with the same timestamp as the current one is not compared with it.
			if (bufferedTime == currentScanTime) {
			  Logger.logError(logTag, "[wifi] current and buffered timestamp is same, skip.");
			  continue;
			}
			// ------
			// Max signal level
			// ------
			int maxLevelScanResult = WifiUtils.maxLevel(bufferedScanResultList);
			// Buffered peaks above -60 are capped at -60. For example, a buffered -50 counts as
			// -60, and against a current peak of -75 the drop is 15.
			if (maxLevelScanResult > -60) {
				maxLevelScanResult = -60;
			}
			maxBufferedLevel = Math.max(maxBufferedLevel, maxLevelScanResult);
			maxDecreaseOfMaxLevel = Math.max(maxDecreaseOfMaxLevel, (maxLevelScanResult - currentScanMaxLevel));
			// ------
			// Whether matches the BSSID of current scan
			// ------
			for (ScanResult bufferedScanResult : bufferedScanResultList) {
				if (bssidOfCurrentMaxLevel.endsWith(bufferedScanResult.BSSID)) {
					countRecentScansContainingCurrentMaxBssid++;
					break;
				}
			}
			// ------
			// Compute similarity score
			// ------
			float similarScore = WifiUtils.cosineSimilarity(bufferedScanResultList, currentScanResultList);
			sumSimilarityScore += similarScore;
			countBufferSample++;
			minSimilarityScore = Math.min(minSimilarityScore, similarScore);
		}
		
		// When nothing could be compared, a score of 1 counts as similar, so enterCount still
		// rises.
		if (countBufferSample > 0) {
			averageSimilarityScore = sumSimilarityScore/countBufferSample;
		} else {
			averageSimilarityScore = 1; // Assume similar when no other buffers exist.
		}
		
		// When no buffered scan was compared, maxBufferedLevel stays at Integer.MIN_VALUE, so the
		// alarm is never turned off on that call.
		updateSetAlarmOnFlag(recentWifiContextBufferSize, maxBufferedLevel, currentGpsState);
		
		final boolean isWifiScanSimilar = (averageSimilarityScore > 0.6f);
		// Check if wifi is strong
		final boolean isWifiStrong = isWifiStrong(currentScanMaxLevel);
		// Check if maxSignal is stable
		final boolean isMaxBssidStable = isMaxBssidStable(countRecentScansContainingCurrentMaxBssid);
		// ------
		// Update Wifi Enter/Exit Count
		// ------
		updateEnterCount(isWifiScanSimilar);
		// Both counters must be updated before checkExit and checkEnter read them.
		updateExitCount(isWifiScanSimilar);
		Logger.writeLog(logTag, String.format("[wifi] (after updateEnterCount/updateExitCount) countEnter=%d, countExit=%d", enterCount, exitCount));

		final int countSimilarScans = countSimilarScans(isWifiScanSimilar);

		Logger.writeLog(logTag, String.format("[wifi] (update) avgSimScore: %f, #similarScans: %d", averageSimilarityScore, countSimilarScans));
		// ------
		// Check Wifi Enter/Exit
		// ------
		checkExit(exitCount, currentGpsState, isWifiStrong, isMaxBssidStable);
		checkEnter(enterCount, currentGpsState);
		Logger.writeLog(logTag, String.format("[wifi] (after checkEnter/checkExit) countEnter=%d, countExit=%d", enterCount, exitCount));
		// Short Horizon Context for WiFi
		if (Config.useWifiShortHorizonContext) { startProcessing(currentWifiContext); }
		// add to buffer after we checked similarity
		addToRecentBuffer(currentWifiContext);
	}
	
	/**
	 * Turns the alarm off only when at least one slot was examined, the strongest buffered peak
	 * (capped at -60) is above -80, and GPS is OFF.
	 */
	private void updateSetAlarmOnFlag(final int bufferSize, final int maxBufferedLevel, final ClientState currentGpsState) {
		if ((bufferSize > 0) & (maxBufferedLevel > -80)
				&& (currentGpsState == ClientState.OFF)) {
			// turn off the alarm flag
			MonitorFlags.updateAlarmCounters(false /*alarm off*/);
			Logger.writeLog(logTag, "[wifi] updateSetAlarmOnFlag to false.");
			return;
		}
		Logger.writeLog(logTag, "[wifi] no changes to updateSetAlarmOnFlag.");
	}

	/**
	 * Indicate if the circular buffer contains a non-empty scan result.
	 * @param buffer
	 * @return a boolean
	 */
	private boolean containsNonEmptyScan(CircularBuffer<WifiContext> buffer) {
		if (buffer == null) {
			Logger.writeLog(logTag,"[wifi] [containsNonEmptyScanResultList] buffer is null, return false.");
			return false;
		}
		// Checks every slot of the ring, not just the 10 most recent ones.
		final int size = buffer.capacity();
		for (int i = 0; i < size; ++i) {
			WifiContext bufferedWifiContext = buffer.get(i);
			if ((bufferedWifiContext != null) && !bufferedWifiContext.getScanResults().isEmpty()) {
				Logger.writeLog(logTag,"[wifi] [containsNonEmptyScanResultList] contains non-empty scan.");
				return true;
			}
		}
		Logger.writeLog(logTag,"[wifi] [containsNonEmptyScanResultList] contains no non-empty scan.");
		return false;
	}

	private boolean isConnectedWifi(WifiInfo wifiApInfo) {
		boolean connectedWifiFlag = false;
		if (wifiApInfo != null) {
			String wifiBssid = wifiApInfo.getBSSID();
			// An all-zero BSSID counts as not connected.
			if (wifiBssid != null && !wifiBssid.equalsIgnoreCase("00:00:00:00:00:00")) {
				connectedWifiFlag = true;
				Logger.writeLog(logTag,String.format("[wifi] [checkConnectedWifi] connected to %s. => WIFI_CONNECTED=true", wifiBssid));
			} else {
				String bssid = wifiBssid;
				if (bssid == null) bssid = "null";
				Logger.writeLog(logTag,String.format("[wifi] [checkConnectedWifi] disconnected. bssid:%s. WIFI_CONNECTED=false.", bssid));
			}
		} else {
			Logger.writeLog(logTag,"[wifi] [checkConnectedWifi] Do nothing (connectedWifiInfo=null).");
		}
		return connectedWifiFlag;
	}

	private void addToRecentBuffer(WifiContext wifiContext) {
		// --------
		// check if connect to stable AP to start/stop gps/wifi scan accordingly
		// --------
		// reset stay flag before this check
		connectedToStableAp = false;
		Logger.writeLog(logTag, "[wifi_scan_opt] addToRecentWifiContextBuffer");
		if (wifiContext != null) {
			final NetworkInfo.DetailedState stateInfo = WifiInfo.getDetailedStateOf(wifiContext.getConnectedApWifiInfo().getSupplicantState());
			final WifiInfo lastScanWifiConnectionInfo = lastWifiContext != null ? lastWifiContext.getConnectedApWifiInfo() : null;

			Logger.writeLog(logTag, "[wifi_scan_opt] addToRecentWifiContextBuffer state is " + stateInfo.toString());
			// The timer runs only while the previous and the current context are both connected.
			// The flag becomes stable after 600000 ms (10 minutes) on the same BSSID from the
			// timer's start. Any disconnect, or a missing previous context, resets the timer to 0.
			if (lastScanWifiConnectionInfo != null && isConnectedWifi(wifiContext.getConnectedApWifiInfo())) {
				if (0 != stableApStartTime) {
					if (isConnectedWifi(lastScanWifiConnectionInfo) && lastScanWifiConnectionInfo.getBSSID().equals(wifiContext.getConnectedApWifiInfo().getBSSID())) {
						if ((wifiContext.getTime() - stableApStartTime) >= 600000L) {
							// stable AP connection
							connectedToStableAp = true;
							Logger.writeLog(logTag, "[wifi_scan_opt] addToRecentWifiContextBuffer: isConnectedToStableAP " + wifiContext.getConnectedApWifiInfo().getBSSID());
						}
					} else {
						// reset time
						stableApStartTime = wifiContext.getTime();
						Logger.writeLog(logTag, "[wifi_scan_opt] addToRecentWifiContextBuffer: set initial time #1");
					}
				} else {
					stableApStartTime = wifiContext.getTime();
					Logger.writeLog(logTag, "[wifi_scan_opt] addToRecentWifiContextBuffer: set initial time #2");
				}
				Logger.writeLog(logTag, "[wifi_scan_opt] addToRecentWifiContextBuffer: Connected " + wifiContext.getConnectedApWifiInfo().getBSSID());
			}else{
				stableApStartTime = 0;
			}
		}

		final boolean pendingReadAddSuccess;
		synchronized (pendingQueueLock) {
			// offer does not block. Once 30 contexts are waiting, it returns false and this
			// context is left out of the queue, but it still goes into the ring below.
			pendingReadAddSuccess = pendingContexts.offer(wifiContext);
		}
		Logger.writeLog(logTag, "[wifi_scan_opt] addToPendingWifiContextReadQueue: " + 
				(pendingReadAddSuccess ? "Success " : "Failed ") + pendingContexts.size());
		contextBuffer.add(wifiContext);
		lastWifiContext = wifiContext;
	}

	public boolean isConnectedToStableAp() {
		return connectedToStableAp;
	}
	
	/**
	 * Shifts the history left by one and stores the new flag at index 9. It returns the number of
	 * similar scans among the last 10 calls, from 0 to 10. For example, a history of seven 1s and
	 * a new 1 whose shift drops a 0 gives 8.
	 */
	private int countSimilarScans(boolean wifiSimFlag) {
	  int sum = 0;
    for (int i = 0; i < 9; ++i) {
      similarityHistory[i] = similarityHistory[i + 1];
      sum += similarityHistory[i];
    }

    if (wifiSimFlag) {
      similarityHistory[9] = 1;
    } else {
      similarityHistory[9] = 0;
    }
    sum += similarityHistory[9];

    return sum;
	}

	/**
	 * Indicate if the last max signal level is greater than {@code -70}.
	 * @return {@code true} if the max signal level is greater than {@code -70};
	 * {@code false} otherwise.
	 */
	private boolean isWifiStrong(int maxLevelScanResult) {
		/** For wifi to be strong, we expect the max level of last scan to be good. */
		if (maxLevelScanResult > -70) {
			return true;
		}
		return false;
	}

	/**
	 * Indicate if the max signal access point is stable. An AP is stable if it appears
	 * in at least 3 of the recent scans.
	 * @param countRecentScansContainingMaxBssid the number of recent scans containing max BSSID.
	 * @return {@code true} if it is stable.
	 */
	private boolean isMaxBssidStable(int countRecentScansContainingMaxBssid) {
		if (countRecentScansContainingMaxBssid >= 3) {
			return true;
		}
		return false;
	}
	
	private void updateEnterCount(boolean wifiSimFlag) {
		// good similarity
		if (wifiSimFlag) {
			incrementEnterCount();
		} else {
			// bad similarity
			resetEnterCount();
		}
	}
	
	private void updateExitCount(boolean wifiSimFlag) {
		// good similarity
		if (wifiSimFlag) {
			incrementExitCount();
		} else {
			// bad similarity
			decrementExitCount();
		}
	}
	
	/**
	 * Increment the enter count by 1. The capacity of this counter is {@code 3}.
	 */
	private void incrementEnterCount() {
	  enterCount = Math.min(enterCount + 1, 3);
	}
	
	/**
	 * Increment the exit count by 1. The capacity of this counter is {@code 3}.
	 */
	private void incrementExitCount() {
		exitCount = Math.min(exitCount + 1, 3);
	}
	
	/**
	 * Reset the enter counter to {@code 0}.
	 */
	private void resetEnterCount() {
		enterCount = 0;
	}
	
	/**
	 * Decrement the exit count by 1. The lower limit of this counter is {@code 0}.
	 */
	private void decrementExitCount() {
		exitCount = Math.max(exitCount - 1, 0);
	}

	/**
	 * Check if wifi enters based on {@link #enterCount} and the GPS state. The following
	 * condition must be satisfied for wifi to enter:
	 * <ul>
	 * <li>GPS is in a ON state; AND</li>
	 * <li>{@link #enterCount} is {@code 3}</li>
	 * <ul>
	 * <p>
	 * After check, {@link MonitorFlags#wifiEntranceFlag} is updated.
	 */
	private void checkEnter(int countEnter, ClientState currentGpsState) {
		/** Update the enter flag if sufficient similar scan results have been detected. */
	  if ((countEnter == 3) && 
	        ((currentGpsState == ClientState.WAKEUP) || (currentGpsState == ClientState.ON) || (currentGpsState == ClientState.ON2))) {
	    MonitorFlags.wifiEntranceFlag.set(true);

			// reset the exit counter back to three so that a following checkExit()
			// does not report an exit.
			exitCount = 3;
	  } else {
	    MonitorFlags.wifiEntranceFlag.set(false);
	  }
		
		Logger.writeLog(logTag, String.format("[wifi] (checkEnter) count=%d gps=%s => WIFI_ENTRANCE=%b", 
				countEnter, currentGpsState.name(), MonitorFlags.wifiEntranceFlag.get()));
	}

  /**
   * Check if wifi exits based on the {@link #exitCount}, WIFI scan strength, and the GPS state.
   * The following condition must be satisfied for wifi to exit:
   * <ul>
   * <li>{@link #exitCount} is {@code 0}; AND</li>
   * <li>GPS is in an OFF state; AND</li>
   * <li>Wifi is not strong; AND</li>
   * <li>Maximum signal AP is not stable.</li>
   * <ul>
   * <p>
   * After check, {@link MonitorFlags#wifiExitFlag} is updated. Upon wifi exit, {@link #enterCount} is reset.
   */
  
  private void checkExit(int countExit, ClientState currentGpsState, boolean isWifiStrong, boolean isMaxBssidStable) {
    if ((countExit == 0) && (currentGpsState == ClientState.OFF) && (!isWifiStrong) && (!isMaxBssidStable)) {
      MonitorFlags.wifiExitFlag.set(true);
 
      // Reset the enterCount variable
      enterCount = 0;
    } else {
      MonitorFlags.wifiExitFlag.set(false);
    }

    Logger.writeLog(logTag, String.format("[wifi] (checkExit) count=%d gps=%s strong=%b stable=%b => WIFI_EXIT=%b",
        countExit, currentGpsState.name(), isWifiStrong, isMaxBssidStable, MonitorFlags.wifiExitFlag.get()));
  }


  public boolean isEntering()
  {
    // Only true when enterCount is at its cap of 3.
    if (3 == enterCount) {
      return true;
    }
    return false;
  }

  /**
   * With no previous context, the next added scan resets the stable-AP timer to 0. The ring and
   * the pending queue are kept.
   */
  public void clearLastScanResult()
  {

	connectedToStableAp = false;
	Logger.writeLog(logTag, "[wifi] clearLastScanResult");
    lastWifiContext = null;
  }

  /**
   * Replaces the set with the BSSIDs that WifiUtils.collectRecentBssids returns from the ring for
   * the given time limit.
   */
  public void updateWifiStayBssids(long timeLimitInMillis) {
    wifiStayBssids.clear();
    wifiStayBssids.addAll(WifiUtils.collectRecentBssids(contextBuffer, timeLimitInMillis));
    logBssidSet("[wifi] snapshot bssids: ", wifiStayBssids);
  }
  private void logBssidSet(String message, final Set<String> bssidSet) {
	final StringBuilder sb = new StringBuilder();
    sb.append(message);
    for (String bssid : bssidSet) {
      sb.append(bssid);
      sb.append(",");
    }
    Logger.writeLog(logTag, sb.toString());
  }

  /**
   * True only when both sets are non-empty and share no BSSID.
   */
  public boolean hasNoCommonBssid(List<ScanResult> scanResultList) {
    final Set<String> currentBssidSet = WifiUtils.extractBssids(scanResultList);
    Logger.writeLog(logTag, String.format("[wifi] check #common BSSID (#WifiStayBssidSet=%d, #currentBssidSet=%d)", wifiStayBssids.size(), currentBssidSet.size()));
    // an empty set on either side is treated as having common BSSIDs
    if (!wifiStayBssids.isEmpty() && !currentBssidSet.isEmpty()) {
      final Set<String> intersect = new HashSet<String>(wifiStayBssids);
      // intersect = intersect and currentBssidSet
      intersect.retainAll(currentBssidSet);
      Logger.writeLog(logTag, String.format("[wifi] #intersection=%d", intersect.size()));
      if (intersect.isEmpty()) {
        Logger.writeLog(logTag, String.format("[wifi] has no common BSSID"));
        return true;
      }
    }
    Logger.writeLog(logTag, String.format("[wifi] has common BSSID"));
    return false;
  }
  
  public void clearWifiStayBssidSet() {
    Logger.writeLog(logTag, "[wifi] clearWifiStayBssidSet.");
    wifiStayBssids.clear();
  }

}

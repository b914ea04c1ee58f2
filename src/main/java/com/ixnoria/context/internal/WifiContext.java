/*
 * Holds one Wi-Fi reading: a non-negative timestamp, the connected access point's WifiInfo and a
 * list of scan results. It is created only through Builder, which checks the inputs and copies the
 * list. The private constructor takes the Builder's fields as they stand, and the getter hands out
 * a fresh copy of the list, so callers cannot change the stored list.
 */
package com.ixnoria.context.internal;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.ArrayList;
import java.util.List;

public final class WifiContext {

	// The timestamp of the reading
	private final long time;
	private final WifiInfo connectedApWifiInfo;
	private final List<ScanResult> scanResults;
	
	public static class Builder {
		
		// The timestamp of the reading
		private final long time;
		private final WifiInfo connectedApWifiInfo;
		private final List<ScanResult> scanResults;
		
		/**
		 * Rejects a negative timestamp or a null argument with IllegalArgumentException. A
		 * timestamp of zero is accepted.
		 */
		public Builder(long timestamp, WifiInfo connectApWifiInfo, List<ScanResult> scanResultList) {
			if (timestamp < 0) {
				throw new IllegalArgumentException("time cannot be < 0");
			}
			if (connectApWifiInfo == null) {
				throw new IllegalArgumentException("connectedApWifiInfo cannot be null.");
			}
			if (scanResultList == null) {
				throw new IllegalArgumentException("scanResultList cannot be null.");
			}
			this.time = timestamp;
			this.connectedApWifiInfo = connectApWifiInfo;
			this.scanResults = new ArrayList<ScanResult>(scanResultList);
		}
		
		public WifiContext build() {
			return new WifiContext(this);
		}
		
	}
	
	private WifiContext(Builder builder) {
		this.time = builder.time;
		this.connectedApWifiInfo = builder.connectedApWifiInfo;
		this.scanResults = builder.scanResults;
	}

	/**
	 * @return The time at which the reading was made.
	 */
	public long getTime() {
		return time;
	}

	/**
	 * @return The connected access point {@link WifiInfo}.
	 */
	public WifiInfo getConnectedApWifiInfo() {
		return connectedApWifiInfo;
	}

	/**
	 * @return The scan result list
	 */
	public List<ScanResult> getScanResults() {
		// Returns a new list on each call, so adding or removing entries in it leaves the stored
		// list unchanged.
		return new ArrayList<ScanResult>(scanResults);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(WifiContext.class.getSimpleName());
		sb.append("[");
		sb.append("time=");
		sb.append(time);
		sb.append(",connected=");
		// This cannot throw on null, because the Builder rejects a null WifiInfo.
		sb.append(connectedApWifiInfo.toString());
		sb.append(",#APs=");
		sb.append(scanResults.size());
		sb.append("]");
		return sb.toString();
	}
	
}

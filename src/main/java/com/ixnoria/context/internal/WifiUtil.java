package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

public final class WifiUtil {

	/*
	 * convenience field.
	 */
	static final String TAG = WifiUtil.class.getSimpleName();	
	/**
	 * Cached from the first context, separately from WifiStateUtil's cached manager.
	 */
	private static WifiManager wifiManager;
	private static WifiManager getWifiManager(Context context) {
		// Runs only when assertions are enabled. The public methods check for null themselves.
		assert (context !=null) : "context must not be null.";
		if (wifiManager == null) {
			wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);			
		}
		return wifiManager;
	}
	
	// not allow to initialize this class
	private WifiUtil() {
		throw new IllegalStateException("Illegal to instantiate this class.");
	}
	
	/**
	 * Check whether scan always is available or not.
	 * 
	 * Only available for Jelly Bean MR2 and more.
	 * 
	 * @param context
	 * @return
	 */
	@SuppressLint("NewApi")
	public static boolean isScanAlwaysAvailable(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null.");
		}
		// JELLY_BEAN_MR2 is the first level with isScanAlwaysAvailable. Below it this always
		// returns false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return false;
		}
		return getWifiManager(context).isScanAlwaysAvailable();
	}
	
	/**
	 * Check whether wifi is enabled or not.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifiEnabled(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null.");
		}
		return getWifiManager(context).isWifiEnabled();
	}
	
	/**
	 * Check whether the wifi is disabled.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifiDisabled(Context context) {
		// Only WIFI_STATE_DISABLED counts. DISABLING and UNKNOWN return false, so this is not the
		// inverse of isWifiEnabled.
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null.");
		}
		boolean rc = false;
		if (getWifiManager(context).getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
			rc = true;
		}		
		return rc;
	}
	
}

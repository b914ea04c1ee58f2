/*
 * Keeps one lazily created object that reads the Wi-Fi, mobile and WiMAX network state from
 * ConnectivityManager. It turns that state into a numeric code stored in the shared
 * MonitorFlags.clientState. The constructor runs a first refresh, and callers call refresh again
 * to update the code.
 */
package com.ixnoria.context.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixnoria.context.internal.Logger;

public class ConnectivityState {
	private String TAG = "ALConnectivity";
    private ConnectivityManager connectivityManager;
	private NetworkInfo wifiInfo;
	private NetworkInfo mobileInfo;
	private NetworkInfo wimaxInfo;
	private static ConnectivityState instance = null;
	
	private ConnectivityState (Context cxt) {
		connectivityManager = (ConnectivityManager)cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		refresh(true);
	}
	
	public static ConnectivityState getInstance(Context cxt) {
		// Only the context from the first call is used; later contexts are ignored.
		if (instance == null) {
			instance = new ConnectivityState(cxt);
		}
		return instance;
	}
	
	public void refresh(boolean defaultNoConnection) {
		wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);	
		mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);			
		wimaxInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		// Once clientState is 4 it never changes here again. The constructor passes true, so its first
		// refresh never sets 4.
		if (MonitorFlags.clientState != 4) {
			// The first match wins: Wi-Fi gives 7, then mobile 6, then WiMAX 8. With Wi-Fi and
			// mobile both connected, the code is 7.
			if (wifiInfo != null && wifiInfo.isConnected()) {
				MonitorFlags.clientState = 7;				
			}
			else if (mobileInfo != null && mobileInfo.isConnected()) {
				MonitorFlags.clientState = 6;
			}
			else if (wimaxInfo != null && wimaxInfo.isConnected()) {
				MonitorFlags.clientState = 8;
			}
			else if (defaultNoConnection) {
				MonitorFlags.clientState = 5;
			}
			else {
				MonitorFlags.clientState = 4;
			}
		}
		
		Logger.writeLog(TAG, "client state = "+MonitorFlags.clientState);
	}
}

/*
 * Reads device settings: whether airplane mode is on, the location mode as a name, whether WiFi
 * settings still allow scanning, and whether the network location provider is enabled. Each method
 * queries the system on every call and keeps no state of its own.
 */
package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

public final class SettingsUtil {
  
    public static final String TAG = SettingsUtil.class.getSimpleName();
    
	/**
	 * Check whether the airplane mode is set or not.
	 * 
	 * @param context
	 * @return
	 */
	@SuppressLint("NewApi")
	public static boolean isAirplaneModeOn(Context context) {
		Preconditions.requireNonNull(context, "context");
		boolean output = false;
		// API 17 and later keep the setting in Settings.Global, earlier releases in
		// Settings.System; a missing value defaults to 0 and reads as off.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
			output = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		} else {
			output = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		}
		return output;
	}
	
	/**
	 * get the Location mode; only available for KitKat and later.
	 * 
	 * @param context
	 * @return
	 */
	@SuppressLint("NewApi")
	public static String getLocationMode(Context context) {
	    Preconditions.requireNonNull(context, "context");
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    	    ContentResolver resolver = context.getContentResolver();
    	    // A missing setting yields -1, which locationModeName maps to "unsupported", the same
    	    // text returned before KitKat.
    	    int mode = Settings.Secure.getInt(resolver, Settings.Secure.LOCATION_MODE, -1);
    	    return locationModeName(mode);
	    } else {
            return "unsupported";
	    }
	}
	
	@SuppressLint("NewApi")
    private static String locationModeName(int mode) {
        switch (mode) {
        case Settings.Secure.LOCATION_MODE_OFF:
            // 0
            return "off";
        case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
            // 1
            return "sensors_only";
        case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
            //2
            return "battery_saving";
        case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
            // 3
            return "high_accuracy";
        default:
            return "unsupported";
        }
    }
	
	/**
	 * Check whether the wifi settings are ok.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifiSettingOk(Context context) {
	    Preconditions.requireNonNull(context, "context");

	    boolean ok = false;
		// Counts as ok when WiFi is in any state but DISABLED, or when it is disabled on API 18 or
		// later with scan-always available; example: WiFi off with scan-always on gives true on
		// API 18+, but false on API 17.
		if (WifiUtil.isWifiDisabled(context)) {
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
	            ok = false;
	        } else {
	            if (WifiUtil.isScanAlwaysAvailable(context)) {
	                ok = true;
	            } else {
	                ok = false;
	            }
	        }
		} else {
		    ok = true;
		}
		return ok;
	}
	
    /**
     * True only when LocationManager reports the network provider enabled, queried afresh on each
     * call.
     */
    public static boolean isNetworkLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean networkEnabled = manager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (networkEnabled) {
            return true;
        }
        return false;
    }
	
}

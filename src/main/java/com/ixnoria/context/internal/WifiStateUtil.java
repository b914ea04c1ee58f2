package com.ixnoria.context.internal;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Static Wi-Fi state helpers with their own cached WifiManager, created from the first context
 * passed in.
 */
public final class WifiStateUtil {
    
    
    /*
     * convenience field.
     */
    static final String TAG = WifiStateUtil.class.getSimpleName();  
    private static WifiManager wifiManager;
    private static WifiManager getWifiManager(Context context) {
        assert (context !=null) : "context must not be null.";
        if (wifiManager == null) {
            wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);         
        }
        return wifiManager;
    }
    
    // not allow to initialize this class
    private WifiStateUtil() {
        throw new IllegalStateException("Illegal to instantiate this class.");
    }
    
    /*
     * enumerate wifi state.
     */
    public static enum WifiState {
        /**
         * DeviceMonitor logs these names lowercased, so renaming a constant changes the logged
         * values.
         */
        DISABLED, DISABLING, ENABLED, ENABLING, UNKNOWN;
    }
    
    /**
     * Map a WifiManager state code to a WiFi state.
     * 
     * @param state
     * @return
     */
    public static WifiState wifiStateFromInt(int state) {
        // Any unrecognized code, including WIFI_STATE_UNKNOWN, maps to UNKNOWN.
        switch (state) {
            case WifiManager.WIFI_STATE_DISABLING:
                return WifiState.DISABLING;
            case WifiManager.WIFI_STATE_DISABLED:
                return WifiState.DISABLED;
            case WifiManager.WIFI_STATE_ENABLING:
                return WifiState.ENABLING;
            case WifiManager.WIFI_STATE_ENABLED:
                return WifiState.ENABLED;
            default:
                return WifiState.UNKNOWN;         
        }
    }
    
    /**
     * get WiFi state.
     * 
     * @param context
     * @return
     */
    public static WifiState getWifiState(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }
        return wifiStateFromInt(getWifiManager(context).getWifiState());
    }
    
    /**
     * Return dynamic information about the current Wi-Fi connection, if any is active.
     * 
     * @param context
     * @return
     */
    public static WifiInfo getConnectionInfo(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }
        // The returned info can have a null BSSID when not connected. DeviceMonitor treats that as
        // a changed network.
        return getWifiManager(context).getConnectionInfo();
    }
    
}

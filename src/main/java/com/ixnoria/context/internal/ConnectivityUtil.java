package com.ixnoria.context.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Method;

/**
 * Static helpers sharing one cached ConnectivityManager.
 */
public final class ConnectivityUtil {

	/*
	 * convenience field.
	 */
	static final String TAG = ConnectivityUtil.class.getSimpleName();
	/**
	 * Cached from the first context passed in; later contexts only satisfy the null check.
	 */
	private static ConnectivityManager connectivityManager;	// shared ConnectivityManager instance
	private static ConnectivityManager getConnectivityManager(Context context) {
		Preconditions.assertNotNull(context, "context");
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		return connectivityManager;
	}
	
	// not allow to initialize this class
	private ConnectivityUtil() {
		// Also throws if the constructor is reached through reflection.
		throw new IllegalStateException("Illegal to instantiate this class.");
	}

	/**
	 * Check whether the mobile data is enabled or not.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isMobileDataEnabled(Context context) {
		// Reads a hidden method through reflection. Any failure, including a null result failing
		// to unbox, yields false, so false means disabled or unknown.
		Preconditions.requireNonNull(context, "context");
		
		boolean rc = false;
		try {
			// getDeclaredMethod searches only the concrete runtime class, not inherited methods.
			Class<?> c = Class.forName(getConnectivityManager(context).getClass().getName());
			Method m = c.getDeclaredMethod("getMobileDataEnabled");
			m.setAccessible(true);
			rc = (Boolean)m.invoke(getConnectivityManager(context));
		} catch (Exception e) {
			// reflection failed, treat mobile data as disabled
		}
		return rc;
	}
	
	/**
	 * Check whether the device is connected or not.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isConnected(Context context) {
		Preconditions.requireNonNull(context, "context");
		// A network that is only connecting counts as not connected.
		NetworkInfo ni = getConnectivityManager(context).getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Get the NetworkInfo for the active network currently being used.
	 * 
	 * @param context
	 * @return
	 */
	public static NetworkInfo getActiveNetworkInfo(Context context) {
		Preconditions.requireNonNull(context, "context");
		// Returns null when there is no active network. saveConnectivity handles that as "N/A".
		return getConnectivityManager(context).getActiveNetworkInfo();
	}
	
	/**
	 * Get the active network type name.
	 * e.g.
	 *   MOBILE
	 *   WIFI
	 * 
	 * @param context
	 * @return
	 */
	public static String getActiveNetworkTypeName(Context context) {
		Preconditions.requireNonNull(context, "context");
		NetworkInfo ni = getConnectivityManager(context).getActiveNetworkInfo();
		return (ni != null) ? ni.getTypeName() : "N/A";
	}
	
	/**
	 * check whether the active network is a connected WiFi network.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifiConnected(Context context) {
		// True only when the active network is Wi-Fi and connected. A Wi-Fi link that is not the
		// active network gives false.
		Preconditions.requireNonNull(context, "context");
		boolean rc = false;
		NetworkInfo ni = getConnectivityManager(context).getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			int type = ni.getType();
			if (type == ConnectivityManager.TYPE_WIFI) {
				rc = true;
			}
		}		
		return rc;
	}

	/**
	 * Check whether the network connection has IP traffic.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean hasIpTraffic(Context context) {
		// A null detailed state is treated as having traffic. No active network, or any state
		// other than CONNECTED, gives false.
		Preconditions.requireNonNull(context, "context");
		
		NetworkInfo ni = getConnectivityManager(context).getActiveNetworkInfo();
		if (ni != null) {
			// detail info are not ready
	        if (ni.getDetailedState() == null) {
	        	Logger.logWithThread(TAG, "[connection] IP traffic info not available.");
	            return true;
	        }
	        // connected
	        if (ni.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
	            return true;
	        }
		}		
		return false; 
	}

	
}

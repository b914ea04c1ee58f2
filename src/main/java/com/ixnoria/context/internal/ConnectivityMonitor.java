/*
 * Turns connectivity broadcasts into a throttled "connected" callback. After register installs the
 * receiver, each connectivity broadcast is checked with ConnectivityUtil.isConnected against the
 * monitor's own context. When the device is connected, the listener is called at most once per 60
 * seconds, tracked in lastNotifyTime; disconnections are only logged.
 */
package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class ConnectivityMonitor {
	
	/**
	 * Listener for connectivity monitor.
	 */
	public interface ConnectivityListener {

		public void onConnectivityChanged();

	}
	
	/*
	 * convenience field.
	 */
	static final String TAG = ConnectivityMonitor.class.getSimpleName();
	
	/**
	 * Create a monitor.
	 * @param context
	 * @return
	 */
	public static ConnectivityMonitor create(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null.");
		}
		return new ConnectivityMonitor(context);
	}
	
	/**
	 * instance variables
	 */
	private final Context context;
	private ConnectivityListener listener;
	private ConnectivityReceiver receiver = new ConnectivityReceiver();
	/**
	 * Epoch milliseconds of the last listener call; it starts at 0, so the first connected
	 * broadcast always passes the 60-second check.
	 */
	private long lastNotifyTime;
	
	private ConnectivityMonitor(Context context) {
		assert (context != null) : "context must not be null.";
		this.context = context;
	}
	
	/**
	 * Register a connectivity listener.
	 * 
	 * @param listener
	 */
	public void register(ConnectivityListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("Listener cannot be null.");
		}
		this.listener = listener;
		
		IntentFilter connectivity = new IntentFilter();
		connectivity.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, connectivity);
	}
	
	/**
	 * Unregister the connectivity listener.
	 */
	public void unregister() {
		if (listener != null) {
			context.unregisterReceiver(receiver);
			listener = null;
		}
	}
	
	private class ConnectivityReceiver extends BroadcastReceiver {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityUtil.isConnected(ConnectivityMonitor.this.context)) {
				long diff = System.currentTimeMillis() - lastNotifyTime;
				// Example: a call at time t blocks a second connected broadcast at t+30000 ms
				// (diff 30000 is not above 60000) but lets one through at t+61000 ms;
				// disconnections never reset this timer.
				if (diff > 60000L) {
					Logger.writeLog(TAG, "[connection] on connection.");
					lastNotifyTime = System.currentTimeMillis();
					listener.onConnectivityChanged();
				} else {
					Logger.writeLog(TAG, String.format("[connection] on connection, got within %d ms, ignore.", 60000L));
				}
				
			} else {
				Logger.writeLog(TAG, "[connection] on disconnection.");
			}
		}
		
	}
	
}

/*
 * Reports power-cable connect and disconnect broadcasts to one listener. register stores the
 * listener and registers a single receiver for both power actions, and each matching broadcast
 * calls onConnected or onDisconnected. unregister removes the receiver and clears the listener,
 * which the receiver also checks on every broadcast.
 */
package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public final class PowerMonitor {
	
	
	public interface PowerListener {
		
		public void onConnected();
		
		public void onDisconnected();
	}
	
	/**
	 * convenience variables.
	 */
	static final String TAG = PowerMonitor.class.getSimpleName();
	
	/**
	 * instance variables.
	 */
	private final Context context;
	private final PowerReceiver receiver = new PowerReceiver();
	private PowerListener listener;
	
	public static PowerMonitor create(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null.");
		}
		return new PowerMonitor(context);
	}
	
	private PowerMonitor(Context context) {
		assert (context != null) : "context must not be null.";
		this.context = context;
	}
	
	/**
	 * Register a listener.
	 * 
	 * @param listener
	 */
	public void register(PowerListener listener) {
		Preconditions.requireNonNull(listener, "listener");
		this.listener = listener;
		
        // The same receiver is registered under two filters; the single unregisterReceiver call in
        // unregister removes both registrations.
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        Log.d(TAG, "register listener.");
	}
	
	/**
	 * Unregister the listener.
	 */
	public void unregister() {
		if (listener != null) {
			context.unregisterReceiver(receiver);
			listener = null;
			Log.d(TAG, "unregister listener.");
		}
	}
	
	/**
	 * receiver
	 */
	private class PowerReceiver extends BroadcastReceiver {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast that arrives with no listener unregisters the receiver itself instead of
			// dispatching.
			if (listener == null) {
				Logger.logWithThread(TAG, "[battery] onChange, but no listener, unregister receiver.");
				PowerMonitor.this.context.unregisterReceiver(receiver);
				return;
			}
			if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) || intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
				// The callback follows the action; the sticky battery status can lag behind it.
				if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
					listener.onConnected();					
				} else {
					listener.onDisconnected();
				}
			}
		}
	}

}

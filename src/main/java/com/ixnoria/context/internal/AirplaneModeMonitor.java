/*
 * Forwards system airplane-mode broadcasts to one listener as a boolean. A caller gets an instance
 * from create, then register stores the listener and installs a private receiver on the given
 * context. Each airplane-mode broadcast is read for its "state" extra and passed to
 * onAirplaneModeChanged until unregister removes the receiver again.
 */
package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class AirplaneModeMonitor {
	
	/**
	 * Listener for Monitor callback.
	 */
	public interface AirplaneModeListener {
		
		public void onAirplaneModeChanged(boolean isOn);
		
	}
		
	/**
	 * convenience field.
	 */
	static final String TAG = AirplaneModeMonitor.class.getSimpleName();
	
	public static AirplaneModeMonitor create(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null.");
		}
		return new AirplaneModeMonitor(context);
	}
	
	/**
	 * instance variables.
	 */
	private Context context;
	/**
	 * Non-null exactly while registered; unregister uses it as the flag that the receiver is
	 * installed, so a second unregister call does nothing.
	 */
	private AirplaneModeListener listener;
	private AirplaneModeReceiver receiver = new AirplaneModeReceiver();
	
	private AirplaneModeMonitor(Context context) {
		assert (context != null) : "context must not be null.";
		this.context = context;
	}
	
	/**
	 * Register a listener.
	 * 
	 * @param listener
	 */
	public void register(AirplaneModeListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null.");
		}
		
		this.listener = listener;		
        IntentFilter airplaneMode = new IntentFilter();
        airplaneMode.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        context.registerReceiver(receiver, airplaneMode);
	}
	
	/**
	 * Unregister listener.
	 */
	public void unregister() {
		if (listener != null) {
			context.unregisterReceiver(receiver);
			listener = null;
		}
	}
	
	/*
	 * receiver for airplane mode.
	 */
	private class AirplaneModeReceiver extends BroadcastReceiver {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
			if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
				// A broadcast that carries no "state" extra is reported as off.
				boolean isOn = intent.getBooleanExtra("state", false);
				listener.onAirplaneModeChanged(isOn);
			}
		}
		
	}

}

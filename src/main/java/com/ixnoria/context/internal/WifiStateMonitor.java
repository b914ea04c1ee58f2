/*
 * Forwards Wi-Fi enable-state broadcasts to one listener as WifiStateUtil.WifiState values. create
 * rejects a null context, startListening stores the listener and then registers the receiver, and
 * stopListening unregisters it only while a listener is set.
 */
package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

/**
 * Listen for WiFi state/status change.
 */
public final class WifiStateMonitor {
	static final String logTag = WifiStateMonitor.class.getSimpleName();

	public interface WifiStateListener {
		public void onWifiStateChanged(final WifiStateUtil.WifiState state);
	}

	public static WifiStateMonitor create(final Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null.");
		}
		return new WifiStateMonitor(context);
	}

	/**
	 * The same context is used to register and to unregister the receiver, so both calls must go
	 * through it.
	 */
	private final Context context;
	private WifiStateListener listener;
	private WifiReceiver receiver = new WifiReceiver();
	private WifiStateMonitor(final Context context) {
		assert(context != null) : "context must not be null.";
		this.context = context;
	}

	public void startListening(final WifiStateListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("Listener cannot be null.");
		}
		this.listener = listener;
		IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		context.registerReceiver(receiver, filter);
	}

	/**
	 * A null listener means the receiver was never registered or was already removed, so
	 * unregistering is skipped.
	 */
	public void stopListening() {
		if (listener != null) {
			context.unregisterReceiver(receiver);
			listener = null;
		}
	}

	private class WifiReceiver extends BroadcastReceiver {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// Falls back to WIFI_STATE_UNKNOWN when the broadcast carries no state extra,
				// before conversion to the listener's type.
				int stateInt = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				final WifiStateUtil.WifiState state = WifiStateUtil.wifiStateFromInt(stateInt);
				listener.onWifiStateChanged(state);
			}
		}
	}
}

/*
 * Turns Android's connectivity-change broadcasts into Wi-Fi connected and disconnected callbacks.
 * create checks the context, startListening registers a NetworkReceiver for CONNECTIVITY_ACTION,
 * and stopListening unregisters it. On each broadcast the receiver asks ConnectivityUtil whether
 * Wi-Fi is up and compares the answer with the connected flag to decide which callback, if any, to
 * fire.
 */
package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Receives the network availability broadcast, so we can detect if / when network becomes
 * available / lost.
 */
public final class WifiConnectionMonitor {
	static final String logTag = WifiConnectionMonitor.class.getSimpleName();

	public interface WifiConnectionListener {
		public void onWifiConnected();
		public void onWifiDisconnected();
	}

	/**
	 * A null context is rejected here with IllegalArgumentException, so the check does not depend
	 * on assertions being enabled.
	 */
	public static WifiConnectionMonitor create(final Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null.");
		}
		return new WifiConnectionMonitor(context);
	}

	private final Context context;
	private WifiConnectionListener listener;
	/**
	 * One receiver object serves the whole life of the instance, so stopListening unregisters
	 * exactly the object that was registered.
	 */
	private NetworkReceiver receiver = new NetworkReceiver();
	/**
	 * Starts false, so the first broadcast seen while ConnectivityUtil.isWifiConnected is true
	 * reports onWifiConnected. onWifiDisconnected is sent only after an available was reported. The
	 * value survives stopListening, so after a restart a still-connected state is not reported
	 * again.
	 */
	private boolean connected = false;

	private WifiConnectionMonitor(final Context context) {
		assert(context != null) : "context must not be null.";
		this.context = context;
	}

	/**
	 * The listener is stored before the receiver is registered, so the first broadcast already
	 * finds it set.
	 */
	public void startListening(final WifiConnectionListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("Listener cannot be null.");
		}
		this.listener = listener;
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(receiver, filter);
	}

	/**
	 * listener doubles as the "registered" flag: only a started monitor unregisters, and a second
	 * stop does nothing.
	 */
	public void stopListening() {
		if (listener != null) {
			context.unregisterReceiver(receiver);
			listener = null;
		}
	}

	private class NetworkReceiver extends BroadcastReceiver {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Each CONNECTIVITY_ACTION is reduced to a transition. Repeated broadcasts with
			// unchanged state produce no callback.
			if (ConnectivityUtil.isWifiConnected(context)) {
				if (!connected) {
					connected = true;
					listener.onWifiConnected();
				}
			}
			else if (connected) {
				connected = false;
				listener.onWifiDisconnected();
			}
		}
	}
}

/*
 * Wraps one BroadcastReceiver for the system connectivity-change action. startListening stores a
 * listener and registers the receiver. Each broadcast then gathers the previous, other and active
 * NetworkInfo together with the intent's flags and strings, and calls the listener once.
 * stopListening unregisters the receiver and clears the listener. The monitor's own lock
 * serialises these three paths, and a null listener marks the stopped state.
 */
package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Forwards each system connectivity-change broadcast to one listener, together with the network
 * state read from the broadcast and from ConnectivityManager at that moment.
 */
public final class ConnectivityDetailMonitor {
	static final String logTag = ConnectivityUtil.class.getSimpleName();

	public interface ConnectivityListener {
		/**
		 * Any NetworkInfo argument may be null: the previous one on old API levels, the other one
		 * when the broadcast lacks it, and the active one when no network is active.
		 */
		public void onConnectivityChanged(
				NetworkInfo prevNetworkInfo, NetworkInfo currNetworkInfo, NetworkInfo activeNetworkInfo,
				boolean isFailover, boolean isInvalid, String info, String reason);
	}

	/**
	 * Rejects a null context here, so the private constructor can rely on it.
	 */
	public static ConnectivityDetailMonitor create(final Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null.");
		}
		return new ConnectivityDetailMonitor(context);
	}

	private Context context;
	private ConnectivityManager connectivityManager;
	private ConnectivityListener listener;
	/**
	 * One receiver is created per monitor and reused, so unregisterReceiver gets the same object
	 * that was registered.
	 */
	private ConnectivityReceiver receiver = new ConnectivityReceiver();

	private ConnectivityDetailMonitor(final Context context) {
		assert(context != null) : "context must not be null.";
		this.context = context;
		connectivityManager = (ConnectivityManager)this.context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * The listener is stored before the receiver is registered, so a delivered broadcast always
	 * finds it set.
	 */
	public void startListening(final ConnectivityListener listener) {
		synchronized(this) {
			if (listener == null) {
				throw new IllegalArgumentException("Listener cannot be null.");
			}
			this.listener = listener;
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			// Without a handler argument, the broadcasts are delivered on the main thread.
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Unregisters only while a listener is set, so a second call, or a call before startListening,
	 * does not pass an unregistered receiver to unregisterReceiver, which would throw.
	 */
	public void stopListening() {
		synchronized(this) {
			if (listener != null) {
				context.unregisterReceiver(receiver);
				listener = null;
			}
		}
	}

	private class ConnectivityReceiver extends BroadcastReceiver {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent == null) {
				return;
			}

			synchronized(ConnectivityDetailMonitor.this) {  // one event at a time, and not during stopListening
				// Broadcasts that arrive after stopListening are dropped here.
				if (listener == null) {
					Logger.writeLog(logTag, "[connectivity] onReceive: detector is closed, skip.");
					return;
				}

				NetworkInfo prevNetworkInfo = null;
				// EXTRA_NETWORK_TYPE is read only on API 17 and up; on older levels
				// prevNetworkInfo stays null. A missing extra yields -1.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
					// The network is looked up by type in ConnectivityManager at this moment, so
					// it reflects the current state of that network, not a copy carried in the
					// intent.
					prevNetworkInfo = connectivityManager.getNetworkInfo(networkType);
				}
				NetworkInfo otherNetworkInfo = intent.getParcelableExtra(
						ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
				// Read when the broadcast is received, so it can differ from the state the
				// broadcast describes.
				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

				// A missing boolean extra reads as false and a missing string extra as null.
				boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				String extraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
				String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);

				// Argument mapping: EXTRA_OTHER_NETWORK_INFO is passed as currNetworkInfo and
				// EXTRA_NO_CONNECTIVITY as isInvalid. Listeners must read the parameters this way.
				listener.onConnectivityChanged(prevNetworkInfo, otherNetworkInfo, activeNetworkInfo, isFailover,
						noConnectivity, extraInfo, reason);
			}
		}
	}
}

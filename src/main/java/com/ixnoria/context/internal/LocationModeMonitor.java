/*
 * Gives callers one start/stop interface for location mode changes, with create choosing the
 * implementation by the running API level. On API 19 and later, a receiver registered for the
 * mode-changed action forwards each matching broadcast to the listener given to startListening. On
 * older versions the monitor checks its arguments but never reports anything. startListening must
 * come before stopListening for the receiver to be unregistered.
 */
package com.ixnoria.context.internal;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/*
Monitor Location Services mode change across OS versions.
 */
public abstract class LocationModeMonitor {
	static final String logTag = LocationModeMonitor.class.getSimpleName();

	public interface ModeListener {
		public void onModeChanged();
	}

	public static LocationModeMonitor create(final Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// Location mode broadcasts are unavailable before API 19, use a no-op monitor
			return new LegacyLocationModeMonitor(context);
		}
		else {
			return new ModernLocationModeMonitor(context);
		}
	}

	/**
	 * Private, so only the nested classes can extend it and create is the only way to get an
	 * instance from outside.
	 */
	private LocationModeMonitor() {
		// Prevent derivation outside this class
	}

	public abstract void startListening(final ModeListener listener);
	public abstract void stopListening();

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static final class ModernLocationModeMonitor extends LocationModeMonitor {
		private Context context;
		private ModeListener listener;
		private ModeChangeReceiver receiver = new ModeChangeReceiver();

		public ModernLocationModeMonitor(final Context context) {
			if (context == null) {
				throw new IllegalArgumentException("Context cannot be null.");
			}
			this.context = context;
		}

		public void startListening(final ModeListener listener) {
			if (listener == null) {
				throw new IllegalArgumentException("listener cannot be null.");
			}
			this.listener = listener;
			IntentFilter filter = new IntentFilter("android.location.MODE_CHANGED");
			context.registerReceiver(receiver, filter);
		}

		public void stopListening() {
			// A null listener means startListening never ran or stop already ran, so the receiver
			// is not registered and unregistering is skipped.
			if (listener != null) {
				context.unregisterReceiver(receiver);
				listener = null;
			}
		}

		private class ModeChangeReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				if (intent.getAction().equals("android.location.MODE_CHANGED")) {
					// Uses the enclosing monitor's listener field, which startListening sets
					// before registering the receiver.
					listener.onModeChanged();
				}
			}
		}
	}

	private static final class LegacyLocationModeMonitor extends LocationModeMonitor {
		/**
		 * The context is only checked, not kept, because this monitor never registers a receiver.
		 */
		public LegacyLocationModeMonitor(final Context context) {
			if (context == null) {
				throw new IllegalArgumentException("Context cannot be null.");
			}
		}

		@Override
		public void startListening(ModeListener listener) {
			if (listener == null) {
				throw new IllegalArgumentException("listener cannot be null.");
			}
			// no-op for older APIs
		}

		@Override
		public void stopListening() {
			// no-op for older APIs
		}
	}
}

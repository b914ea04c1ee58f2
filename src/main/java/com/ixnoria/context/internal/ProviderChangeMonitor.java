/*
 * Wraps the system location service for provider queries and a receiver for the providers-changed
 * broadcast. create rejects a null context; startListening stores the listener and registers the
 * receiver, each broadcast with the matching action goes to that listener, and stopListening
 * unregisters only while a listener is set.
 */
package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the location PROVIDERS_CHANGED broadcast, so we can detect when the
 * location providers change.
 */
public final class ProviderChangeMonitor {
	static final String logTag = ProviderChangeMonitor.class.getSimpleName();

	public interface ProvidersListener {
		public void onProvidersChanged();
	}

	public static ProviderChangeMonitor create(final Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null.");
		}
		return new ProviderChangeMonitor(context);
	}

	private Context context;
	private LocationManager locationManager;
	private ProvidersListener listener;
	private ProvidersReceiver receiver = new ProvidersReceiver();

	private ProviderChangeMonitor(final Context context) {
		assert(context != null) : "context must not be null.";
		this.context = context;
		// The service lookup can return null, which is why both query methods below check it.
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void startListening(final ProvidersListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null.");
		}
		this.listener = listener;
		IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
		context.registerReceiver(receiver, filter);
	}

	/**
	 * Skipped when no listener is stored, so a receiver that was never registered is not
	 * unregistered.
	 */
	public void stopListening() {
		if (listener != null) {
			context.unregisterReceiver(receiver);
			listener = null;
		}
	}

	public List<String> getProviders() {
		if (locationManager != null) {
			return locationManager.getAllProviders();
		}
		else {
			// With no location service, an empty list is returned so callers can iterate without a
			// null check.
			return new ArrayList<String>();
		}
	}

	public boolean isProviderEnabled(final String provider) {
		if (locationManager != null) {
			return locationManager.isProviderEnabled(provider);
		}
		else {
			return false;
		}
	}

	private class ProvidersReceiver extends BroadcastReceiver {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
				listener.onProvidersChanged();
			}
		}
	}
}

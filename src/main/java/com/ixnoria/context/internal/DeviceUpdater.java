/*
 * Sends a device-info update to the server for a lifecycle event. init stores the application
 * context; updateDevice builds a DeviceInfo from it and passes it to DeviceApi with a callback
 * that only logs the result, so callers get no outcome back.
 */
package com.ixnoria.context.internal;

import android.content.Context;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.internal.DeviceInfo;

import java.util.Locale;

public class DeviceUpdater {
	
	static final String TAG = DeviceUpdater.class.getSimpleName();

	//
	// public class variables
    //
	public enum LifeCycleEvent {
		SIGN_IN,
		SIGN_OUT,
		CREATE_USER,
		START_MONITORING,
		STOP_MONITORING,
		DEVICE_SYNC;
		/**
		 * Lowercase form of the constant, e.g. START_MONITORING gives "start_monitoring".
		 */
		public String lowerName() {
			return name().toLowerCase(Locale.US);
		}
	}
	
	//
	// private class variables
	//
	private static Context appContext;
	
	//
	// public class methods
	//
	public static void init(Context context) {
		appContext = context;

	}
	
	public static void updateDevice(final long userId, final long deviceId, final String token, final LifeCycleEvent lifeCycle) {
		Logger.writeLog(TAG, "[devices] update: " + lifeCycle);
		// Calling before init only logs and returns; no request is made.
		if (appContext == null) {
			Logger.writeLog(TAG, "[devices] update abort, not initialized.");
			return;
		}
		DeviceInfo device = DeviceInfo.create(appContext, lifeCycle);
		
		AcxServiceManager.AcxServerCallback<DeviceInfo> cb = new AcxServiceManager.AcxServerCallback<DeviceInfo>() {

			@Override
			public void onSuccess(DeviceInfo result) {
				Logger.logWithThread(TAG, "[devices] update success: " + result.toString());
			}

			@Override
			public void onError(AcxError error) {
				Logger.logWithThread(TAG, "[devices] update error: " + error.getMessage());
			}
			
		};
		
		// An IllegalArgumentException thrown by DeviceApi.updateDevice is logged instead of
		// reaching the caller.
		try {
			DeviceApi.updateDevice(userId, deviceId, token, device, cb);
		} catch (IllegalArgumentException e) {
			Logger.logError(TAG, "[devices]update failed: " + e.getMessage());
		}
	}

}

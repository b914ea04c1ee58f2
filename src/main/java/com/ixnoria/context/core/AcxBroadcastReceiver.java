/*
 * Reacts to two kinds of broadcast. A boot-completed action starts the core service when the
 * stored preference allows it, and an intent with no action that carries the raw-data alarm extra
 * runs the repeating upload. Other actions and other alarm types are only logged.
 */
package com.ixnoria.context.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnoria.context.internal.Logger;
import com.ixnoria.context.internal.UploadScheduler;

public class AcxBroadcastReceiver extends BroadcastReceiver {
	static String TAG = AcxBroadcastReceiver.class.getSimpleName();
	private static AcxCoreService service = null;


	public static void setService(AcxCoreService svc){
		service = svc;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.writeLog(TAG, "action: "+action);
		// Intents with no action are taken to be alarm intents and are told apart by their
		// alarm_type extra.
		if (action != null ) {
			if (action.equals("android.intent.action.BOOT_COMPLETED")) {
				startOnBoot(context);
			}
		}
		else {
			String alarmType = intent.getStringExtra("com.ixnoria.sdk.extra.alarm_type");
			if (alarmType != null && alarmType.equals("rawdata_upload")) {
				Logger.logWithThread(TAG, "[rawdata][arrival] raw data repeating upload alarm fired.");
				try {
					UploadScheduler.getInstance().runRepeatingUpload();
				} catch (IllegalStateException e) {
					Logger.writeLog(TAG, "[rawdata][arrival] alarm fired but raw data manager is not ready.");
				}
			}
		}
	}

	/**
	 * When phone is turned on, the service should be started if user has
	 * enabled it.
	 * 
	 * 
	 * @param context
	 */
	private void startOnBoot(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A missing preference counts as enabled, so start on boot happens unless false was
		// stored.
		boolean autoBootEnabled = preferences.getBoolean("PREF_AUTO_REBOOT_ON",
				true);
		Logger.writeLog(TAG, "######autoBootEnabled=" + autoBootEnabled);
		if (autoBootEnabled) {
			CoreServiceManager.initializeOnBoot(context);
		}
	}


}

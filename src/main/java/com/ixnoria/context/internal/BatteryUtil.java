package com.ixnoria.context.internal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public final class BatteryUtil {

	/*
	 * get battery information.
	 */
	private static Intent getBatteryStatusIntent(Context context) {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver registers nothing and returns the sticky last battery-changed intent.
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		return batteryStatus;
	}
	
	/**
	 * Check whether the phone is in charging state or not.
	 * @param context
	 * @return
	 */
	public static boolean isCharging(Context context) {
		Preconditions.requireNonNull(context, "context");
		
		Intent batteryStatus = getBatteryStatusIntent(context);

		// A missing extra reads as -1, which counts as not charging. FULL counts as charging, so a
		// plugged-in full battery still reads charging.
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
		                     status == BatteryManager.BATTERY_STATUS_FULL;
		return isCharging;
	}
	
	/**
	 * The battery level in percent, or -1 when the system gives none.
	 */
	public static int getBatteryLevel(Context context) {
		Intent batteryStatus = getBatteryStatusIntent(context);
		if (batteryStatus == null) {
			return -1;
		}
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
	}
}

/*
 * Static device checks: whether a su binary is present on a production build, and whether the
 * battery is charging or charged above a given fraction.
 */
package com.tallalix.updateself.helper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import java.io.File;

public class SystemInfo {

	private static final String TAG = "SystemInfo";
	
	public static boolean hasRooted() {
		// Engineering and userdebug builds always report not rooted, without looking for su.
		if (Build.TYPE.equals("eng") || Build.TYPE.equals("userdebug")) {
			return false;
		}
		// The first of these directories that holds a file named su makes the result true.
		String suPaths[] = { "/system/bin", "/system/xbin", "/system/sbin", "/sbin", "/vendor/bin" };
		for (int i = 0; i < suPaths.length; i++) {
			File suTest = new File(suPaths[i], "su");
			if (suTest.exists()) {
				Logcat.d(TAG, "HasRooted: rooted");
				return true;
			}
		}
		Logcat.d(TAG, "HasRooted: not rooted");
		return false;
	}

	public static boolean isBatteryReliable(Context context, float threshold, boolean bIgnorePluggedState) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Passing a null receiver returns the current sticky battery broadcast without registering
		// anything.
		Intent batteryStatus = context.registerReceiver(null, filter);

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		boolean isCharging = false;
		if (!bIgnorePluggedState) {
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
					|| status == BatteryManager.BATTERY_STATUS_FULL
					|| chargePlug == BatteryManager.BATTERY_PLUGGED_USB
					|| chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
		}
		// Strictly greater: 45 of 100 with threshold 0.3 gives 0.45 and true, while exactly 0.3
		// gives false; missing extras read as -1 and give false.
		boolean levelAboveThreshold = level > 0 && scale > 0 && (float) level / (float) scale > threshold;
		return isCharging || levelAboveThreshold;
	}

	/**
	 * Plugged state is taken into account.
	 */
	public static boolean isBatteryReliable(Context context, float threshold) {
		return isBatteryReliable(context, threshold, false);
	}
}

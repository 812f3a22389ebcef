/*
 * On each time-tick broadcast, adds the seconds elapsed since the stored pre_time to a stored
 * total. Once that total passes the playtime limit, it opens DialogActivity and sets the tanchu
 * flag, after which every later tick is aborted. The running values live in shared preferences and
 * are counted in seconds.
 */
package com.fenterix.fenterix;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class TimeTickReceiver extends BroadcastReceiver {
	String total_time_str = "total_time";
	String pre_time_str = "pre_time";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
			// Once tanchu is true, this receiver never starts the dialog again.
			if (SharedPreferencesUtils.getBooleanDate("tanchu")) {
				abortBroadcast();
			} else {
				if (isShow()) {
					Intent intent1 = new Intent();
					intent1.setClass(context, DialogActivity.class);
					intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent1);
				}
			}
		}
	}

	/**
	 * Example: pre_time 1000, now 1060, and a stored total of 9950 give 10010, which is over the
	 * default limit of 9999, so tanchu is set and true is returned without saving pre_time or the
	 * total. Below the limit, both are saved and false is returned. A non-numeric playtime makes
	 * Integer.valueOf throw.
	 */
	private boolean isShow() {
		boolean result = true;
		String playtime = SharedPreferencesUtils.getStringDate("playtime");
		long pre_time = SharedPreferencesUtils.getLongDate(pre_time_str);
		long current_time = System.currentTimeMillis() / 1000;
		long this_time = current_time - pre_time;
		long total_time = SharedPreferencesUtils.getLongDate(total_time_str);
		total_time += this_time;
		if (isEmpty(playtime)) {
			playtime = "9999";
		}
		if (total_time > Integer.valueOf(playtime)) {
			SharedPreferencesUtils.setBooleanDate("tanchu", true);
		} else {
			SharedPreferencesUtils.setLongDate(pre_time_str, current_time);
			SharedPreferencesUtils.setLongDate(total_time_str, total_time);
			result = false;
		}
		return result;
	}

	public boolean isEmpty(Object obj) {
		return ViewUtils.isEmpty(obj);
	}

	/**
	 * Checks only the first process named after this package, and returns true only when its
	 * importance is IMPORTANCE_BACKGROUND.
	 */
	public boolean isBackground(Context context) {
		boolean isBackground = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
		for (RunningAppProcessInfo processInfo : runningProcesses) {

			if (processInfo.processName.equals(context.getPackageName())) {
				if (processInfo.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
					isBackground = true;

				}
				break;
			}
		}
		return isBackground;
	}

}

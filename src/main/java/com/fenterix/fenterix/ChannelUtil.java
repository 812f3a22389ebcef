/*
 * Reads the channel from the app's manifest meta-data, else returns the caller's default.
 */
package com.fenterix.fenterix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ChannelUtil {

	/**
	 * The channel in the manifest's meta-data "channel", else defaultId.
	 */
	public static String getChannelId(Context context, String defaultId) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			// A value whose text is "" or "null" also counts as absent; a non-string value is
			// returned as its text.
			if (metaData != null && !ViewUtils.isEmpty(metaData.get("channel"))) {
				return String.valueOf(metaData.get("channel"));
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return defaultId;
	}
}

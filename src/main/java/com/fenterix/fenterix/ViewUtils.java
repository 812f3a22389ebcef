package com.fenterix.fenterix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

public class ViewUtils {

	public static boolean isAppInstall(PackageManager packageManager, String packageName) {
		// A versionCode of 0 still counts as installed; only -1 means absent.
		return queryVersionCode(packageManager, packageName) >= 0;
	}

	/**
	 * The installed versionCode of the package, or -1 when it is not installed.
	 */
	public static int queryVersionCode(PackageManager packageManager, String packageName) {
		try {
			return packageManager.getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/**
	 * Opens the url in the app that views it; throws when there is none.
	 */
	public static void goToWebView(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * The fallback: lets the system's chooser offer the apps that view the url.
	 */
	public static void goToWebViewMi(Activity activity, String url) {
		activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), null));
	}

	public static int getIdByName(Context context, String type, String name) {
		// getIdentifier gives 0 when no resource of that name and type exists.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static View find(View view, String type, String name) {
		// An unknown name looks up id 0.
		return view.findViewById(getIdByName(view.getContext(), type, name));
	}

	public static boolean isEmpty(Object obj) {
		// Whitespace-only text is not empty: only null, "" and "null" are.
		boolean result = true;
		try {
			if (obj != null) {
				String res = String.valueOf(obj);
				// The text "null" is also treated as empty.
				if (!res.equals("null") && !res.equals("")) {
					result = false;
				}
			}
		} catch (Exception e) {

		}

		return result;
	}
}

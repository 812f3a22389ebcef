/*
 * Starts the splash under a locale built from the country, runs it for a while, then prints
 * whether a splash image was added, the visible texts of any update dialog, and each activity it
 * started.
 */
package com.fenterix.fenterix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its users do, against the stand-in stubs/VendorServer.java, and prints what it
 * shows and starts: mvn -q test -Dtest=Launch [-Dcountry=US]. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		String country = System.getProperty("country", "CN");
		// "CN" gives the qualifiers zh-rCN; any other country, such as US, gives en-rUS.
		RuntimeEnvironment.setQualifiers(("CN".equals(country) ? "zh" : "en") + "-r" + country);
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(VqsSdkActivity.class).setup().get();
		// Fifty rounds of a 100 ms real sleep plus 100 ms of main-looper time, about 5 s each, let
		// network threads answer and delayed posts fire.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Any child in the content view counts as the splash being shown.
		boolean splash = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0;
		System.out.println("country " + country + ", splash image shown: " + splash);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			for (String id : new String[] {"tv_name", "tv_vision", "tv_updata", "tv_more", "cancel_button", "confirm_button"}) {
				View view = dialog.findViewById(ViewUtils.getIdByName(app, "id", id));
				if (view.getVisibility() == View.VISIBLE) {
					System.out.println("update dialog " + id + ": " + ((TextView) view).getText());
				}
			}
		}
		// getNextStartedActivity removes each intent it returns, so the loop drains the queue and
		// ends on null.
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
			System.out.println("started: " + intent);
		}
	}
}

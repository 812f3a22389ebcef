/*
 * Drives TimeTickReceiver with ACTION_TIME_TICK broadcasts after the splash has handed off,
 * checking how total_time grows against the stored playtime limit and that the prompt opens once;
 * it also checks DialogActivity's two layouts and buttons and how isBackground reads the process
 * list.
 */
package com.fenterix.fenterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The play-time count and its one-time prompt, after the splash has started (no server: the game opens). */
@RunWith(RobolectricTestRunner.class)
public class PlayTimeTest {
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Advances the main looper's clock by the given seconds before broadcasting, since the tick
	 * carries no duration, then idles so the receiver runs, and returns the next started activity
	 * or null.
	 */
	Intent tick(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void ticksAddUpPlayTimeAndOpenThePromptOnceOverTheLimit() throws Exception {
		VqsSdkActivityTest.started(VqsSdkActivityTest.start());
		// The limit is stored as text, here 60 seconds.
		SharedPreferencesUtils.setStringDate("playtime", "60");

		// After 30 s total_time is 30, under 60, so nothing opens.
		assertNull(tick(30));
		assertEquals(30, SharedPreferencesUtils.getLongDate("total_time"));

		// Another 31 s takes the total to 61, over 60, so the prompt opens and tanchu records it.
		Intent prompt = tick(31);
		assertEquals(DialogActivity.class.getName(), prompt.getComponent().getClassName());
		assertTrue(SharedPreferencesUtils.getBooleanDate("tanchu"));

		// With tanchu set, a further 60 s opens nothing and total_time still reads 30.
		assertNull(tick(60));
		assertEquals(30, SharedPreferencesUtils.getLongDate("total_time"));
	}

	View view(DialogActivity activity, String id) {
		return activity.findViewById(ViewUtils.getIdByName(activity, "id", id));
	}

	@Test
	public void promptShowsTheCountrysLayoutOpensShareUrlAndCloses() throws Exception {
		VqsSdkActivityTest.started(VqsSdkActivityTest.start());
		SharedPreferencesUtils.setStringDate("shareUrl", "http://a.vendor.example/share");
		DialogActivity prompt = Robolectric.setupActivity(DialogActivity.class);
		assertEquals("Like this game? Rate it", ((TextView) view(prompt, "confirm_button")).getText());
		view(prompt, "confirm_button").performClick();
		// The started intent's data is the share URL, so the plain view intent was used rather
		// than the chooser.
		assertEquals("http://a.vendor.example/share", shadowOf(prompt).getNextStartedActivity().getDataString());
		view(prompt, "image_xx").performClick();
		assertTrue(prompt.isFinishing());

		// With "able" set to CN the same activity shows the Chinese layout.
		SharedPreferencesUtils.setStringDate("able", "CN");
		prompt = Robolectric.setupActivity(DialogActivity.class);
		assertEquals("喜欢这个游戏？去评论", ((TextView) view(prompt, "confirm_button")).getText());
	}

	@Test
	public void isBackgroundReadsTheAppsOwnProcess() {
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		// The process object is changed after being handed over; the shadow keeps that same
		// object, so the new importance is seen.
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(process));
		assertTrue(new TimeTickReceiver().isBackground(app));
		process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		assertFalse(new TimeTickReceiver().isBackground(app));
	}
}

/*
 * Runs the splash activity against a local HTTP server on port 80 and checks what the update
 * answer leads to: a timed splash image, an update dialog, the store or share page, or a direct
 * start of the game. The tests share static state, so each sets answer before starting an
 * activity, and launches collects the launch reports. Helpers start the activity, poll the main
 * looper until a condition holds, and read dialog views by resource name.
 */
package com.fenterix.fenterix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs the splash against a server on 127.0.0.1:80 that answers as the publisher's server would. */
@RunWith(RobolectricTestRunner.class)
public class VqsSdkActivityTest {
	/**
	 * The activity class the splash starts when it hands off to the game.
	 */
	static final String GAME = "com.gramgames.mergedragons.UnityPlayerNativeActivity";
	static HttpServer server;
	/**
	 * Written by the server's handler thread and read by the test thread, hence a concurrent list.
	 */
	static final List<String> launches = new CopyOnWriteArrayList<>();
	/** The update answer's body; null answers status 500. */
	static volatile String answer;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 80 is fixed: the recorded Host headers carry no port, so the app calls named hosts
		// on the default port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			String query = String.valueOf(exchange.getRequestURI().getQuery());
			byte[] body;
			int status = 200;
			// Routes by the end of the query: launch reports are recorded, update checks get the
			// current answer, and any other path is read from the stubs folder, e.g. /splash.png
			// from stubs/splash.png.
			if (query.endsWith("a=launch")) {
				// The Host header shows which server the app picked for the locale.
				launches.add(exchange.getRequestHeaders().getFirst("Host") + " "
						+ new String(exchange.getRequestBody().readAllBytes(), UTF_8));
				body = "{\"error\":0}".getBytes(UTF_8);
			} else if (query.endsWith("a=update")) {
				status = answer == null ? 500 : 200;
				body = String.valueOf(answer).getBytes(UTF_8);
			} else {
				// A missing file such as missing.png throws here, so no response is sent and the
				// download fails.
				body = Files.readAllBytes(Paths.get("stubs" + exchange.getRequestURI().getPath()));
			}
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/**
	 * Builds an update reply with the given screen URL and needUpdate and forceUpdate flags of "0"
	 * or "1"; the other fields are fixed and are what the dialog tests expect, such as title
	 * Dragons and version 2.0.
	 */
	static String answer(String screen, String needUpdate, String forceUpdate) {
		return "{\"error\":0,\"dadta\":{\"appId\":\"42\",\"icon\":\"http://a.vendor.example/icon.png\","
				+ "\"title\":\"Dragons\",\"screen\":\"" + screen + "\",\"latestVersion\":\"2.0\","
				+ "\"needUpdate\":\"" + needUpdate + "\",\"forceUpdate\":\"" + forceUpdate + "\","
				+ "\"updateinfo\":\"<b>New</b> levels\",\"shareUrl\":\"http://a.vendor.example/share\",\"playtime\":\"600\"}}";
	}

	/**
	 * Polls up to 100 times 50 ms, about 5 s, idling the main looper each round so work posted
	 * from network threads runs; the final assert fails the test on timeout.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static VqsSdkActivity start() {
		return Robolectric.buildActivity(VqsSdkActivity.class).setup().get();
	}

	/** Waits for the next activity that the splash starts. */
	static Intent started(Activity activity) throws InterruptedException {
		// Peeks so the wait does not consume the intent, then takes it so the next call sees the
		// following one.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	static Dialog dialog() throws InterruptedException {
		// ShadowDialog keeps the latest dialog, so tests that start twice reset it first to avoid
		// reading the old one.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		return ShadowDialog.getLatestDialog();
	}

	static View view(Dialog dialog, String id) {
		return dialog.findViewById(ViewUtils.getIdByName(dialog.getContext(), "id", id));
	}

	static String text(Dialog dialog, String id) {
		return ((TextView) view(dialog, id)).getText().toString();
	}

	@Test
	public void launchReportPostsAppFieldsToTheCountrysServer() throws Exception {
		answer = null;
		launches.clear();
		started(start());
		waitFor(() -> launches.size() == 1);
		// Default locale and no channel meta-data: the report goes to a.vendor.example with qudao
		// vqs004.
		assertEquals("a.vendor.example package=com.fenterix.fenterix&version=1.0&feature=2&qudao=vqs004", launches.get(0));

		// zh-rCN and a meta-data channel of store7 move the next report to v.vendor.example with
		// qudao=store7.
		RuntimeEnvironment.setQualifiers("zh-rCN");
		Bundle metaData = new Bundle();
		metaData.putString("channel", "store7");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.fenterix.fenterix").applicationInfo.metaData = metaData;
		started(start());
		waitFor(() -> launches.size() == 2);
		assertEquals("v.vendor.example package=com.fenterix.fenterix&version=1.0&feature=2&qudao=store7", launches.get(1));
	}

	@Test
	public void splashShowsTheScreenThenOpensTheGameAfterTwoSeconds() throws Exception {
		answer = answer("http://a.vendor.example/splash.png", "0", "0");
		VqsSdkActivity activity = start();
		ViewGroup content = activity.findViewById(android.R.id.content);
		waitFor(() -> content.getChildCount() > 0);
		ImageView splash = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertNotNull(splash.getDrawable());
		// Back during the splash returns false and queues no activity.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNull(shadowOf(activity).peekNextStartedActivity());
		// Two seconds of looper time fire the delayed hand-off: the game starts and the splash
		// finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(GAME, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// A tap opens the game and the store page, here the share page when no store app is installed.
		RuntimeEnvironment.setQualifiers("zh-rCN");
		VqsSdkActivity tapped = start();
		ViewGroup tappedContent = tapped.findViewById(android.R.id.content);
		waitFor(() -> tappedContent.getChildCount() > 0);
		((ViewGroup) tappedContent.getChildAt(0)).getChildAt(0).performClick();
		// The tap queues the share page before the game.
		assertEquals("http://a.vendor.example/share", shadowOf(tapped).getNextStartedActivity().getDataString());
		assertEquals(GAME, shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateDialogShowsTheNewVersionAndCancelOpensTheGame() throws Exception {
		answer = answer("", "1", "0");
		VqsSdkActivity activity = start();
		Dialog dialog = dialog();
		assertTrue(dialog.isShowing());
		assertEquals("Dragons", text(dialog, "tv_name"));
		// The English label is followed by latestVersion from the answer.
		assertEquals("New version:2.0", text(dialog, "tv_vision"));
		// updateinfo's HTML tags are dropped: "<b>New</b> levels" shows as "New levels".
		assertEquals("New levels", text(dialog, "tv_updata"));
		ImageView icon = (ImageView) view(dialog, "img_icon");
		// The icon is fetched from the server's stubs folder and arrives later, so it is awaited.
		waitFor(() -> icon.getDrawable() != null);
		view(dialog, "cancel_button").performClick();
		assertEquals(GAME, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(dialog.isShowing());

		answer = answer("", "1", "1");
		ShadowDialog.reset();
		start();
		// forceUpdate "1" hides the cancel button.
		assertEquals(View.GONE, view(dialog(), "cancel_button").getVisibility());
	}

	@Test
	public void confirmOpensTheStoreDetailOnlyWhenTheStoreAppIsNewEnough() throws Exception {
		answer = answer("", "1", "0");
		PackageInfo store = new PackageInfo();
		store.packageName = "com.vqs.vqsintl";
		store.versionCode = 99;
		// Registering the same package again replaces its entry, as done below with versionCode
		// 100.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
		VqsSdkActivity old = start();
		view(dialog(), "confirm_button").performClick();
		// At versionCode 99 confirm opens the share URL instead of the store.
		Intent web = shadowOf(old).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://a.vendor.example/share", web.getDataString());

		store.versionCode = 100;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
		ShadowDialog.reset();
		VqsSdkActivity current = start();
		view(dialog(), "confirm_button").performClick();
		// At versionCode 100 confirm opens the store's detail screen, passing appId 42 as the
		// appid extra.
		Intent detail = shadowOf(current).getNextStartedActivity();
		assertEquals("com.vqs.vqsintl.activity.GameDetailActivity", detail.getComponent().getClassName());
		assertEquals("42", detail.getStringExtra("appid"));
	}

	/** Each opens the game: an error, a failed request, neither a splash nor an update, a splash that fails to download. */
	@Test
	public void anErrorOrAFailedRequestOpensTheGame() throws Exception {
		// An error reply under zh-rCN opens the game and shows a toast.
		answer = "{\"error\":1}";
		RuntimeEnvironment.setQualifiers("zh-rCN");
		assertEquals(GAME, started(start()).getComponent().getClassName());
		assertEquals("111", ShadowToast.getTextOfLatestToast());

		// A 500 status under en-rUS also opens the game.
		answer = null;
		RuntimeEnvironment.setQualifiers("en-rUS");
		assertEquals(GAME, started(start()).getComponent().getClassName());

		answer = answer("", "0", "0");
		assertEquals(GAME, started(start()).getComponent().getClassName());
		answer = answer("http://a.vendor.example/missing.png", "0", "0");
		assertEquals(GAME, started(start()).getComponent().getClassName());
	}
}

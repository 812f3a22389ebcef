/*
 * Checks HttpManger's GET and POST against a JDK HttpServer on a free local port: the body
 * reported on success, an empty failure on a bad status, a failed connection or a cut response,
 * and that each callback runs on the main thread.
 */
package com.fenterix.fenterix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.function.Consumer;

import org.apache.http.entity.StringEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpMangerTest {
	HttpServer server;
	String url;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into url once the server has
		// started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers 200 with the posted body, or "got" for a GET, on /ok; /cut answers 200 and drops the
		// connection 3 bytes into a 9-byte chunk; any other path answers 404.
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestMethod().equals("GET") ? "got".getBytes(UTF_8) : exchange.getRequestBody().readAllBytes();
			if (exchange.getRequestURI().getPath().equals("/cut")) {
				exchange.getResponseHeaders().set("Transfer-Encoding", "chunked");
				exchange.sendResponseHeaders(200, 7);
				exchange.getResponseBody().write("9\r\ngot".getBytes(UTF_8));
				exchange.close(); // one byte short of the 7 sent as length: the server drops the connection
				return;
			}
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		// The singleton is shared by all tests, so init runs before each one.
		HttpManger.getInstance().init();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** What reaches the callback, on this (the main) thread. */
	static String call(Consumer<HttpCallBackInterface> request) throws Exception {
		// The answer is prefixed with whether the callback ran on the test's own thread, so "true"
		// shows delivery on the main looper.
		Thread main = Thread.currentThread();
		String[] got = new String[1];
		request.accept(new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				got[0] = (Thread.currentThread() == main) + " success " + result;
			}

			@Override
			public void onFailure(String errorID) {
				got[0] = (Thread.currentThread() == main) + " failure " + errorID;
			}
		});
		// waitFor idles the main looper between polls; callbacks posted there only run when it is
		// idled.
		VqsSdkActivityTest.waitFor(() -> got[0] != null);
		return got[0];
	}

	@Test
	public void getAndPostReportTheBodyOnSuccessAndNothingOnFailure() throws Exception {
		HttpManger http = HttpManger.getInstance();
		StringEntity raw = new StringEntity("raw", "UTF-8");
		// A failure carries an empty errorID, hence the trailing space in each expected "failure "
		// text.
		assertEquals("true success got", call(cb -> http.getUrl(url + "/ok", cb)));
		assertEquals("true failure ", call(cb -> http.getUrl(url + "/missing", cb)));
		// Name-value pairs are form-encoded as UTF-8, so "é" arrives as %C3%A9.
		assertEquals("true success a=1&b=%C3%A9", call(cb -> http.post(url + "/ok", cb, "a", "1", "b", "é")));
		// An odd number of name-value arguments reports failure.
		assertEquals("true failure ", call(cb -> http.post(url + "/ok", cb, "a")));
		assertEquals("true success raw", call(cb -> http.post(url + "/ok", cb, raw)));
		assertEquals("true failure ", call(cb -> http.post(url + "/missing", cb, raw)));
		// A connection to port 1 is expected to fail, and reports failure like a bad status does.
		assertEquals("true failure ", call(cb -> http.getUrl("http://127.0.0.1:1/", cb)));
		// A 200 status whose body is cut short still reports failure.
		assertEquals("true failure ", call(cb -> http.getUrl(url + "/cut", cb)));
	}

	@Test
	public void aNullCallbackIsSkipped() throws Exception {
		// Passes if neither request throws with a null callback; the sleep lets both finish before
		// their posted results run.
		HttpManger.getInstance().post(url + "/ok", null, "a", "1");
		HttpManger.getInstance().getUrl(url + "/missing", null);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}
}

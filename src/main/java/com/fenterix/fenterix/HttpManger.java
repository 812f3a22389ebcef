/*
 * Runs HTTP GET and POST requests on new background threads with Apache HttpClient and reports
 * each outcome to an HttpCallBackInterface through one shared Handler. Each request thread posts a
 * message: what 1 carries the body read on status 200, and what 2 covers any other status or any
 * error. The Handler unpacks the message and calls onSuccess or onFailure. Callers reach the
 * single instance through getInstance and call init before any request, because every client built
 * by getDefaultHttpClient uses the params that init fills in.
 */
package com.fenterix.fenterix;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

@SuppressLint("HandlerLeak")
public class HttpManger {
	private static HttpManger instance = null;
	/**
	 * Filled by init and passed to each client; it stays null until init runs, since getInstance
	 * does not call init.
	 */
	private HttpParams params = null;

	public void init() {
		params = new BasicHttpParams();
		// Timeouts are in milliseconds: 1 s to get a managed connection, 5 s to connect, and 5 s
		// with no data on the socket.
		ConnManagerParams.setTimeout(params, 1000);
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		// Changes the process-wide default SSL socket factory, so this verifier applies to every
		// https connection made through that factory, not only those from this class.
		SSLSocketFactory.getSocketFactory().setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	}

	/**
	 * Creates the instance on the first call and checks again under the class lock, so two threads
	 * racing here build only one.
	 */
	public static HttpManger getInstance() {
		if (instance == null) {
			synchronized (HttpManger.class) {
				if (instance == null) {
					instance = new HttpManger();
				}
			}
		}
		return instance;
	}

	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread that builds the
	 * instance, and the callbacks run there rather than on the request threads.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// objs[0] is always the callback; objs[1] exists only for what 1, where it holds the
			// body string.
			Object[] objs = (Object[]) msg.obj;
			HttpCallBackInterface callBack = (HttpCallBackInterface) objs[0];
			switch (msg.what) {
			case 1:
				isNullCallBack(callBack, true, String.valueOf(objs[1]));
				break;
			case 2:
				// Failure always passes an empty string, because no request path sends error
				// details.
				isNullCallBack(callBack, false, "");
				break;
			}
		}

	};

	/**
	 * On status 200 the whole body is read into a string and sent as what 1; any other status or
	 * an exception sends what 2.
	 */
	public void getUrl(final String url, final HttpCallBackInterface callBack) {
		new Thread() {
			@Override
			public void run() {
				try {

					HttpGet get = new HttpGet(url);
					HttpResponse response = getDefaultHttpClient().execute(get);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						InputStream is = response.getEntity().getContent();
						String result = inStream2String(is);
						sendObjects(handler, 1, callBack, result);
					} else {
						sendObjects(handler, 2, callBack);

					}
				} catch (Exception e) {
					sendObjects(handler, 2, callBack);

				}
			}

		}.start();

	}

	public void post(final String url, final HttpCallBackInterface callBack,
			final String... parameter) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpPost post = new HttpPost(url);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// Arguments are read as name, value pairs, so ("user","a","id","7") gives
					// user=a&id=7. An odd count makes parameter[++i] read past the end, and the
					// catch reports that throw as a failure.
					if (parameter != null && parameter.length > 0) {
						int len = parameter.length;
						for (int i = 0; i < len; i++) {
							params.add(new BasicNameValuePair(parameter[i],
									parameter[++i]));
						}
					}
					// The form body is UTF-8 encoded, whatever content charset init set.
					HttpEntity formEntity = new UrlEncodedFormEntity(params,
							HTTP.UTF_8);
					post.setEntity(formEntity);
					HttpResponse response = getDefaultHttpClient().execute(post);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						InputStream is = response.getEntity().getContent();
						String result = inStream2String(is);
						sendObjects(handler, 1, callBack, result);
					} else {
						sendObjects(handler, 2, callBack);
					}
				} catch (Throwable e) {
					sendObjects(handler, 2, callBack);
				}
			}

		}.start();
	}

	public void post(final String url, final HttpCallBackInterface callBack, final HttpEntity formEntity) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpPost post = new HttpPost(url);
					post.setEntity(formEntity);
					HttpResponse response = getDefaultHttpClient().execute(post);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						InputStream is = response.getEntity().getContent();
						String result = inStream2String(is);
						sendObjects(handler, 1, callBack, result);
					} else {
						// The error body is read and dropped, and inStream2String closes the
						// stream as it finishes.
						InputStream is = response.getEntity().getContent();
						inStream2String(is);
						sendObjects(handler, 2, callBack);
					}
				} catch (Throwable e) {
					sendObjects(handler, 2, callBack);
				}
			}
		}.start();
	}

	public HttpClient getDefaultHttpClient() {
		// Builds a new client for each request, so connections are not reused between calls.
		return new DefaultHttpClient(params);
	}

	/*** inputstream to string */
	public String inStream2String(InputStream is) throws Exception {
		// Copies the stream in 4096-byte chunks until read returns -1, then decodes the bytes with
		// the platform default charset. On any error it prints the trace and rethrows, and it
		// closes the stream either way.
		ByteArrayOutputStream baos = null;
		String html = null;
		try {
			baos = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			int len = 0;
			while ((len = is.read(buff)) != -1) {
				baos.write(buff, 0, len);
			}
			html = new String(baos.toByteArray());
		} catch (Throwable e) {

			e.printStackTrace();
			throw e;

		} finally {
			if (baos != null)

				baos.close();
			is.close();

		}
		return html;
	}

	/**
	 * Does nothing when callBack is null, so a caller can pass null to ignore the result.
	 */
	private void isNullCallBack(HttpCallBackInterface callBack,
			boolean isSuccess, String result) {
		if (callBack != null) {
			if (isSuccess) {
				callBack.onSuccess(result);
			} else {
				callBack.onFailure(result);
			}
		}
	}

	/**
	 * Message.obtain takes a Message from the pool, and objs becomes the Object[] that
	 * handleMessage casts back.
	 */
	public static void sendObjects(Handler handler, int what, Object... objs) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = objs;
		handler.sendMessage(msg);
	}
}

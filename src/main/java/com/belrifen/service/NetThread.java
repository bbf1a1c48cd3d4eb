/*
 * Runs a Looper on its own thread so that blocking HTTP calls stay off the caller's thread. run()
 * creates the Handler while holding the object lock, wakes any caller blocked in getHandler(), and
 * then loops until exit() quits it. Each posted message is handled in turn by one blocking call to
 * request(). For URL_GETVER, the body goes back to the Handler carried in msg.obj.
 */
package com.belrifen.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belrifen.delite.lib.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Network thread. URL_GETVER fetches url + msg and answers the Handler in msg.obj with the same
 * what and arg1 and the body under "response"; POST_FEEDBACK posts feedback (param1 contact,
 * param2 text).
 * Nothing is answered when a request fails.
 */
public class NetThread extends Thread {
	private Handler mHandler;

	/**
	 * Blocks until run() has published the Handler, so callers may call this before the thread has
	 * started. It returns null if the wait is interrupted.
	 */
	public synchronized Handler getHandler() {
		while (mHandler == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				return null;
			}
		}
		return mHandler;
	}

	@Override
	public void run() {
		Looper.prepare();
		// The assignment and notifyAll() hold the same lock that getHandler() waits on, so a
		// waiter cannot miss the wake-up.
		synchronized (this) {
			mHandler = new Handler(Looper.myLooper()) {
				@Override
				public void handleMessage(Message msg) {
					Bundle b = msg.getData();
					switch (msg.what) {
					case Config.URL_GETVER:
						// The url and msg strings are joined exactly as given, with no separator
						// or encoding added.
						String response = request(b.getString("url") + b.getString("msg"), null);
						if (response != null && msg.obj instanceof Handler) {
							// msg.arg1 is echoed back unchanged, so the caller can match the
							// answer to the request it sent.
							Message answer = ((Handler) msg.obj).obtainMessage(Config.URL_GETVER, msg.arg1, 0);
							Bundle data = new Bundle();
							data.putString("response", response);
							answer.setData(data);
							answer.sendToTarget();
						}
						break;
					case Config.POST_FEEDBACK:
						try {
							// Both fields are URL-encoded as UTF-8 before they are joined into the
							// form body. The reply body of the POST is read by request() and then
							// discarded.
							request(b.getString("url"), "contact=" + URLEncoder.encode(b.getString("param1"), "UTF-8")
									+ "&content=" + URLEncoder.encode(b.getString("param2"), "UTF-8"));
						} catch (java.io.UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						break;
					}
				}
			};
			notifyAll();
		}
		Looper.loop();
	}

	public void exit() {
		// Quitting the Looper ends run() after the message now being handled. getHandler() may
		// block here until run() has set the Handler.
		getHandler().getLooper().quit();
	}

	/**
	 * GET the url, or POST the form when there is one; the body, or null on failure.
	 */
	private String request(String url, String form) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// The connect and read phases each give up after 10 seconds, and the timeout surfaces
			// as an exception, so the result is null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (form != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200, other 2xx codes included, gives null without reading the
			// body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0)
				body.write(buf, 0, n);
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// disconnect runs on every path, including the early return on a non-200 status and
			// the catch.
			if (conn != null)
				conn.disconnect();
		}
	}
}

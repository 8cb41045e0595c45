/*
 * Sends the app's statistics hits as plain GET requests and reports whether the site answered 200.
 */
package com.melrelia.wp_faces01.utils;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.FutureTask;

/** Network calls of the app: the statistics hits go through isSiteConnect. */
public class NetUtils {

	/**
	 * Applies to connecting and to reading separately, so one call can wait about six seconds.
	 */
	private static final int TIMEOUT_MS=3000;

	public NetUtils(Context context) {
	}

	/**
	 * Sends a GET to url and waits for the answer. The request runs on its own thread, since
	 * Android refuses network on the main thread. Returns true when the site answers 200, false on
	 * any other answer or failure.
	 */
	public boolean isSiteConnect(final String url) {
		FutureTask<Boolean> request=new FutureTask<>(() -> {
			HttpURLConnection conn=(HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			try {
				return conn.getResponseCode()==HttpURLConnection.HTTP_OK;
			} finally {
				conn.disconnect();
			}
		});
		new Thread(request).start();
		try {
			// Blocks the caller until the worker thread ends; a refused connection or a timeout
			// arrives here as an ExecutionException and becomes false.
			return request.get();
		} catch (Exception e) {
			return false;
		}
	}
}

/*
 * Fetches a URL on a new thread for each Request and gives the body bytes to the Observer. The
 * result is null on a non-200 status, a timeout or any exception. Stop only sets a volatile flag
 * that is checked after the fetch, so it suppresses the callback without cancelling the request.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A request to the engine's licence server, made in the background; the answer's bytes go to the
 * Observer (null when it failed), unless the request was stopped first.
 */
public class CHttp {

	public interface Observer {
		void HttpResults(byte[] data);
	}

	private final Observer observer;
	private volatile boolean stopped;

	public CHttp(Observer observer) {
		this.observer = observer;
	}

	public void Request(final String url) {
		new Thread() {
			@Override
			public void run() {
				byte[] data = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// Allows 15 seconds each for connecting and for reading, so a silent server
					// ends in a null result rather than a thread that never finishes.
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						try (InputStream in = connection.getInputStream()) {
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							byte[] buffer = new byte[4096];
							for (int n; (n = in.read(buffer)) > 0; ) {
								out.write(buffer, 0, n);
							}
							data = out.toByteArray();
						}
					}
				} catch (Exception e) {
					data = null;
				}
				if (!stopped) {
					// This runs on the worker thread, so an observer must move to the main thread
					// before touching views.
					observer.HttpResults(data);
				}
			}
		}.start();
	}

	public void Stop() {
		stopped = true;
	}
}

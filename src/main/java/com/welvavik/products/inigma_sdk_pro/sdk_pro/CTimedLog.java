/*
 * Writes debug lines prefixed with the gap since the previous line; the first gap is counted from
 * class loading.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro;

import android.util.Log;

/**
 * The engine's log: each line with the milliseconds since the previous one.
 */
public class CTimedLog {

	private static long last = System.currentTimeMillis();

	public static synchronized void log(String message) {
		long now = System.currentTimeMillis();
		Log.d("iNigma", (now - last) + " ms: " + message);
		last = now;
	}
}

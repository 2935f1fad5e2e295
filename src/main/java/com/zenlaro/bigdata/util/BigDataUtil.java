/*
 * Keeps shared helpers for the BigData client. loadConfig copies string resources once into the
 * static fields of BigDataConstants, and later calls return early. The log helpers write only when
 * the loaded log flag is true. executeTask starts an AsyncTask with a thread-pool executor where
 * the API level allows it. isWifiAvailable reports whether the active network is Wi-Fi.
 */
package com.zenlaro.bigdata.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenlaro.bigdata.constant.BigDataConstants;

import la.droid.qr.R;

public class BigDataUtil {

	/**
	 * Load the config file.
	 * 
	 * @param context
	 *            A valid Context.
	 */
	public static void loadConfig(Context context) {
		// The flag is set only after every field is loaded, so if a parse throws midway the next
		// call starts over.
		if (BigDataConstants.initialized) {
			return;
		}

		// Integer.parseInt throws NumberFormatException if the resource is not a decimal integer,
		// and that exception reaches the caller.
		BigDataConstants.timeoutRead = Integer.parseInt(context
				.getString(R.string.timeout_read));
		BigDataConstants.timeoutConnect = Integer.parseInt(context
				.getString(R.string.timeout_connect));
		BigDataConstants.urlCreate = context.getString(R.string.api_url_create);
		BigDataConstants.endpointNameCreate = context
				.getString(R.string.api_endpointname_create);
		BigDataConstants.urlScan = context.getString(R.string.api_url_scan);
		BigDataConstants.endpointNameScan = context
				.getString(R.string.api_endpointname_scan);
		BigDataConstants.urlProfile = context.getString(R.string.api_url_profile);
		BigDataConstants.endpointNameProfile = context
				.getString(R.string.api_endpointname_profile);
		BigDataConstants.urlSettings = context.getString(R.string.api_url_settings);
		BigDataConstants.endpointNameSettings = context
				.getString(R.string.api_endpointname_settings);
		BigDataConstants.username = context.getString(R.string.api_username);
		BigDataConstants.password = context.getString(R.string.api_password);
		BigDataConstants.settingsEncoding = context
				.getString(R.string.settings_encoding);
		BigDataConstants.log = Boolean
				.parseBoolean(context.getString(R.string.log));
		BigDataConstants.batchSize = Integer.valueOf(context.getString(R.string.batch_size));
		BigDataConstants.keywords = context.getResources().getStringArray(R.array.keywords);
		BigDataConstants.maxTimeSeconds = Integer.valueOf(context.getString(R.string.max_time_seconds));
		BigDataConstants.initialized = true;
	}

	/**
	 * Execute a task
	 * 
	 * @param task
	 *            The AsyncTask to execute
	 */
	// Disable warning about executeOnExecutor
	@SuppressLint("NewApi")
	public static <T> void executeTask(AsyncTask<T, ?, ?> task, T... params) {
		// From API level 11 on, tasks run on the shared thread pool and can run in parallel;
		// earlier levels use plain execute.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			task.execute(params);
		}
	}

	public static void log(String tag, String message) {
		// Does nothing until loadConfig has set the log flag to true.
		if (BigDataConstants.log) {
			if (message == null) {
				message = "(null)";
			} else if (message.trim().length() == 0) {
				message = "(empty)";
			}
			// Logs at error level, with the tag prefixed so all entries share a common prefix.
			Log.e("BigData: " + tag, message);
		}
	}

	public static void logError(String tag, String message, Exception e) {
		// Appends the stack trace after a newline only when an exception is given.
		BigDataUtil.log(tag,
				message + (e != null ? "\n" + Log.getStackTraceString(e) : ""));
	}

	/**
	 * Check the availability of a wifi connection.
	 * 
	 * @param context
	 *            The Context of the requesting activity
	 * @return True in case the WIFI is available, False otherwise
	 */
	public static boolean isWifiAvailable(Context context) {
		boolean result = false;
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = conManager.getActiveNetworkInfo();
		// With no active network, or with background data turned off, the result stays false.
		if ((network != null) && conManager.getBackgroundDataSetting()) {
			int netType = network.getType();
			int subType = network.getSubtype();
			if (netType == ConnectivityManager.TYPE_WIFI) {
				result = true;
			} else if ((netType == ConnectivityManager.TYPE_MOBILE)
					&& (subType > TelephonyManager.NETWORK_TYPE_EDGE)) {
				result = false;
			} else {
				result = false;
			}
		}
		return result;
	}
}

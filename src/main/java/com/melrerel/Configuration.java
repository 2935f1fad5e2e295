package com.melrerel;

import com.melrerel.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds app credentials and settings in static fields; a subclass is expected to fill the
 * protected values, and getServerConfiguration stores the server's values in preferences.
 */
public abstract class Configuration {

	protected static String AppSDKKey;
	protected static String AppSecretKey;
	protected static String AppVersion;
	/**
	 * Value is in milliseconds, 5000 being five seconds.
	 */
	protected static long AppInboxMessageTimeout = 5000; // AppInbox message
														// timeout
	protected static String AppDefaultActivityClass;
	protected static String AppDefaultNoInboxActivityClass;
	protected static boolean AppNoInbox;
	/**
	 * Reported as the SDK version and compared at re-registration, so changing it triggers a
	 * re-registration of registered devices.
	 */
	public static final String AppClientVersion = "1.15";
	
	// Preference keys
	public static final String APP_ID = "AppID";
	public static final String MAILBOX_TITLE = "mailboxTitle";
    public static final String RTL = "RTL";
    public static final String MORE_APPS_ENABLED = "moreAppsEnabled";
    public static final String FEEDBACK_ENABLED = "feedbackEnabled";
	public static final String PROJECT_ID = "projectId";
    
	/**
	 * <p>
	 * Get AppInbox message timeout
	 * 
	 * @return the AppInbox message timeout
	 */
	public static long GetAppInboxMessageTimeout() {
		return AppInboxMessageTimeout;
	}

	/**
	 * <p>
	 * Returns the AppSDKKey
	 * 
	 * @return the app's SDK key
	 */
	public static String GetAppSDKKey() {
		return AppSDKKey;
	}

	/**
	 * <p>
	 * Returns the AppSecretKey
	 * 
	 * @return the app's secret key
	 */
	public static String GetAppSecretKey() {
		return AppSecretKey;
	}

	/**
	 * <p>
	 * Returns the AppVersion
	 * 
	 * @return the app's version
	 */
	public static String GetAppVersion() {
		return AppVersion;
	}

	/**
	 * <p>
	 * Returns the AppClientVersion
	 * 
	 * @return the app's client version
	 */
	public static String GetAppClientVersion() {
		return AppClientVersion;
	}

	/**
	 * 
	 * <p>Returns the AppDefaultActivityClass
	 * @return the app's default activity class 
	 */
	public static String GetAppDefaultActivityClass() {
		return AppDefaultActivityClass;
	}
	
	/**
	 * 
	 * <p>Returns the AppDefaultNoInboxActivityClass
	 * @return the app's default no inbox activity class 
	 */
	public static String GetAppDefaultNoInboxActivityClass() {
		return AppDefaultNoInboxActivityClass;
	}
	
	/**
	 * 
	 * <p>Returns AppNoInbox
	 * @return Boolean
	 */
	public static boolean GetAppNoInbox() {
		return AppNoInbox;
	}
	
	public boolean getServerConfiguration() throws MelrerelClientException {

		boolean result = false;
		try {
			JSONObject o = MelrerelManager.getClient().getApplicationConfiguration();
			if (o != null) {
				// All fields are read before any is stored, so a missing key throws JSONException
				// and nothing from this response is saved.
				Long appId = o.getLong(APP_ID);
				String mailboxTitle = o.getString(MAILBOX_TITLE);
				boolean rtl = o.getBoolean(RTL);
				boolean moreAppsEnabled = o.getBoolean(MORE_APPS_ENABLED);
				boolean feedbackEnabled = o.getBoolean(FEEDBACK_ENABLED);
				// The project id is saved before the remaining values, and the "android" object
				// must contain it or the call fails.
				MelrerelManager.setConfiguration(PROJECT_ID, o.getJSONObject("android").getString("projectId")); 
			
				MelrerelManager.setConfiguration(APP_ID, appId);
				MelrerelManager.setConfiguration(MAILBOX_TITLE, mailboxTitle);
				MelrerelManager.setConfiguration(RTL, rtl);
				MelrerelManager.setConfiguration(MORE_APPS_ENABLED, moreAppsEnabled);
				MelrerelManager.setConfiguration(FEEDBACK_ENABLED, feedbackEnabled);
				
				result = true;
				// The timestamp is written only after a full success, so a failed fetch is retried
				// on the next check.
				MelrerelManager.setConfiguration("configuration_values_timestamp", new Date().getTime());
			}
		} catch (JSONException e) {
			Utils.Debug("getServerConfiguration error - using default values");
			Utils.DebugException(e);
		}
		
		return result;
	}
}

package com.melrerel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.support.v4.app.NotificationCompat;
import android.view.WindowManager;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.inbox.DatabaseHelper;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static holder for the SDK's context, configuration, client and cached resource ids; everything
 * here assumes Setup has set mContext.
 */
public class MelrerelManager {

	static Context mContext = null;
	static Configuration mConfiguration = null;

	public static final boolean DEBUG = true;
	public static final String LAYOUT_DEFAULT_PREFIX = "default";
	public static final String LAYOUT_CUSTOM_PREFIX = "custom";
	public static final String LAYOUT_PREFIX = "melrerel";

	private static long mOldTimeInAppT0 = 0;
	private static long mOldTimeInAppT1 = 0;

	// resource ids found for the SDK's layouts, keyed by resource name suffix
	static HashMap<String, Integer> layoutResources = new HashMap<String, Integer>();

	private static Melrerel mApi = null;
	// android support for SQLite Database using ORMLite
	private static DatabaseHelper databaseHelper = null;
	public static final String REGISTERED_ON_MELREREL = "REGISTERED_ON_MELREREL";

	public static final String INBOX_UPDATED = "MELREREL_INBOX_UPDATE";
	public static final String INBOX_STATUS = "MELREREL_INBOX_STATUS";

	// Urls
	private static String baseUrl = "https://iosapi.melrerel.com/";

	// Feedback
	private static String feedbackUrl = baseUrl
			+ "AppBoxWebClient/feedback/feedback.aspx";

	// MoreApps
	private static String moreAppsUrl = baseUrl + "/MoreApps/";

	private static MelrerelClient client = null;
	private static String url = "https://api.melrerel.com/api/";
	static boolean mReady = false;

	/*
	 * ************************************************************************
	 * Getters
	 * *************************************************************************
	 * /
	 */

	public static Melrerel getApi() {
		return mApi;
	}

	public static DatabaseHelper getHelper() {
		// Created lazily on first use and then reused for every later call.
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(mContext,
					DatabaseHelper.class);
		}

		return databaseHelper;
	}

	public static String getSenderId() {
		// Empty string when the server configuration has not yet supplied a project id.
		String senderId = getSharedPreferences().getString(Configuration.PROJECT_ID, "");
		Utils.Debug("DEBUG - sender ID = " + senderId);
		return senderId;
	}

	public static SharedPreferences getSharedPreferences() {

		// All SDK settings share one private preferences file named after the app's package.
		return mContext.getSharedPreferences(mContext.getPackageName(),
				Context.MODE_PRIVATE);
	}

	public static Context getContext() {
		return mContext;
	}

	public static String getFeedbackUrl() {
		return feedbackUrl;
	}

	public static String getMoreAppsUrl() {
		return moreAppsUrl;
	}

	public static long getAppInboxMessageTimeout() {
		return Configuration.GetAppInboxMessageTimeout();
	}

	public static String getAppSDKId() {
		return Configuration.GetAppSDKKey();
	}

	public static String getAppVersion() {
		return Configuration.GetAppVersion();
	}

	public static String getAppClientVersion() {
		return Configuration.GetAppClientVersion();
	}

	public static int getInboxListItemView() {

		return getResourceId("inbox_list_item_view");
	}

	public static void SendNotification(long id, String title, String tickerText,
			String description, String sound, Intent intent) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(ns);

		long when = java.lang.System.currentTimeMillis();
		// Returns null when the icon resource cannot be found; the app's own icon is used then.
		Integer iconId = getResourceId("icon");
		int icon = iconId != null ? iconId : mContext.getApplicationInfo().icon;

		// Fall back to the description when no ticker text is given
		String notificationTickerText = tickerText != null ? tickerText
				: description;

		Context ctx = mContext.getApplicationContext();
		
		// Use a unique action so each notification gets its own pending intent
		intent.setAction(Long.toString(java.lang.System.currentTimeMillis()));
		intent.putExtra("OPENED_FROM_NOTIFICATION", true);

		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (Build.VERSION.SDK_INT >= 26) {
			mNotificationManager.createNotificationChannel(new NotificationChannel("melrerel", getAppName(), NotificationManager.IMPORTANCE_DEFAULT));
		}
		Notification notification = new NotificationCompat.Builder(ctx, "melrerel").setSmallIcon(icon)
				.setTicker(notificationTickerText).setWhen(when).setContentTitle(title).setContentText(description)
				.setContentIntent(contentIntent).build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		if (sound != null) {
			// Raw resource names are lowercase with no extension, so "Ding.MP3" becomes "ding" and
			// resolves to res/raw/ding.
			sound = sound.toLowerCase();
			if (sound.contains(".")) {
				sound = sound.substring(0, sound.lastIndexOf('.'))
						.toLowerCase();
			}

			Uri soundUri = Uri.parse("android.resource://"
					+ getContext().getPackageName() + "/raw/" + sound);
			notification.sound = soundUri;
		}

		// The long id is cast to int, so ids differing only above the low 32 bits replace each
		// other's notification.
		mNotificationManager.notify((int) id, notification);
	}

	public static String getmAppSecret() {
		return Configuration.GetAppSecretKey();
	}

	public static String GetUrl() {
		// The setting pref_melrerel_server names another address for the server (this machine's, for tests)
		return android.preference.PreferenceManager.getDefaultSharedPreferences(mContext).getString("pref_melrerel_server", url);
	}

	public static boolean getServerApplicationConfiguration() throws MelrerelClientException {
		return mConfiguration.getServerConfiguration();
	}

	public static void setConfiguration(String key, Object value) {
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();

		// Types other than String, Boolean, Integer and Long are silently not stored, though
		// commit still runs.
		if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		}

		// commit writes synchronously, so later reads in the same flow see the new value.
		editor.commit();
	}

	public static Long getAppId() 
	{
		return getSharedPreferences().getLong(Configuration.APP_ID, 0);
	}

	public static String getInboxTitle() {
		return getSharedPreferences().getString(Configuration.MAILBOX_TITLE,
				"");
	}

	public static boolean isFeedbackEnabled() {
		// Defaults to true when nothing is stored, which Setup avoids by writing false before the
		// server configuration arrives.
		return getSharedPreferences().getBoolean(Configuration.FEEDBACK_ENABLED,
				true);
	}

	public static boolean isMoreAppsEnabled() {
		return getSharedPreferences().getBoolean(Configuration.MORE_APPS_ENABLED,
				true);
	}

	public static String getDeviceID() {
		String deviceId = Settings.Secure.getString(
				MelrerelManager.getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// If for an occasion deviceId is null in that case replace our deviceId
		// with empty string
		if (deviceId == null) {
			// An empty string keeps the later equals comparison in reRegisterDevice from failing
			// on null.
			deviceId = "";
		}

		return deviceId;
	}
	
	public static void setReady(Boolean result) {
		mReady = result;
	}

	public static void setTimeInAppT0() 
	{
		setTimeInApp("TimeInAppT0");
	}
	
	public static void setTimeInAppT1()
	{
		setTimeInApp("TimeInAppT1");
	}

	public static void setTimeInApp(String configuration) {
		Date now = new Date();
		// Stored as milliseconds since the epoch under the given preference key.
		setConfiguration(configuration, now.getTime());
	}

	public static void getOldTimeInApp() {
		SharedPreferences prefs = getSharedPreferences();

		mOldTimeInAppT0 = prefs.getLong("TimeInAppT0", 0L);
		mOldTimeInAppT1 = prefs.getLong("TimeInAppT1", 0L);
	}

	public static String getAppName() {
		return getContext().getResources().getString(
				MelrerelManager.getResourceId("app_name"));
	}

	/**
	 * Reads the previous start (T0) and stop (T1) before overwriting T0 with now, so the
	 * difference covers the previous session.
	 */
	public static boolean reportApplicationActive() throws MelrerelClientException {
		int timeInApp;
		getOldTimeInApp();
		setTimeInAppT0();
		// The long difference is truncated to int milliseconds; for example T0 = 1000 and T1 =
		// 61000 gives 60000.
		timeInApp = (int) (mOldTimeInAppT1 - mOldTimeInAppT0);
		// Multiplying by 0 reports no time when either timestamp is missing or the stop came
		// before the start.
		timeInApp *= (mOldTimeInAppT1 != 0L && mOldTimeInAppT0 != 0L && timeInApp >= 0) ? 1 : 0;
		return MelrerelManager.getClient().reportApplicationActive(timeInApp);
	}

	
	/**
	 * Lookups stop at the first missing resource, so entries after it are not cached; the result
	 * is false in that case.
	 */
	protected static boolean getLayoutIds() {
		boolean result = true;
		try {
			MelrerelManager.getIdentifier("inbox_list_item_view", "layout");
			MelrerelManager.getIdentifier("feedback_layout", "layout");
			MelrerelManager.getIdentifier("feedback_progress_bar", "id");
			MelrerelManager.getIdentifier("feedback_webview", "id");
			MelrerelManager.getIdentifier("feedback_error_message", "id");
			MelrerelManager.getIdentifier("moreapps_layout", "layout");
			MelrerelManager.getIdentifier("moreapps_progress_bar", "id");
			MelrerelManager.getIdentifier("moreapps_webview", "id");
			MelrerelManager.getIdentifier("moreapps_error_message", "id");
			MelrerelManager.getIdentifier("inbox_message", "layout");
			MelrerelManager.getIdentifier("inbox_message_progress_bar", "id");
			MelrerelManager.getIdentifier("inbox_message_error_message", "id");
			MelrerelManager.getIdentifier("inbox_message_webview", "id");
			MelrerelManager.getIdentifier("inbox_layout", "layout");
			MelrerelManager.getIdentifier("inbox_list", "id");
			MelrerelManager.getIdentifier("delete_button", "id");
			MelrerelManager.getIdentifier("inbox_title", "id");
			MelrerelManager.getIdentifier("inbox_message_date", "id");
			MelrerelManager.getIdentifier("inbox_message_title", "id");
			MelrerelManager.getIdentifier("inbox_message_description", "id");
			MelrerelManager.getIdentifier("inbox_message_layout", "id");
			MelrerelManager.getIdentifier("inbox_message_read_color", "color");
			MelrerelManager.getIdentifier("inbox_message_read_backgound_color", "color");
			MelrerelManager.getIdentifier("inbox_message_content_read_color", "color");
			MelrerelManager.getIdentifier("inbox_message_unread_color", "color");
			MelrerelManager.getIdentifier("inbox_message_unread_backgound_color", "color");
			MelrerelManager.getIdentifier("inbox_message_content_unread_color", "color");
			MelrerelManager.getIdentifier("inbox_message_pressed_color", "color");
			MelrerelManager.getIdentifier("inbox_message_pressed_backgound_color", "color");
			MelrerelManager.getIdentifier("inbox_message_content_pressed_color", "color");
			MelrerelManager.getIdentifier("empty_inbox", "id");
			MelrerelManager.getIdentifier("icon", "drawable");
			MelrerelManager.getSimpleIdentifier("app_name", "string");
			MelrerelManager.getSimpleIdentifier("inbox_buttons", "id");
			MelrerelManager.getSimpleIdentifier("separator", "id");
			MelrerelManager.getSimpleIdentifier("feedback_button", "id");
			MelrerelManager.getSimpleIdentifier("moreapps_button", "id");
			MelrerelManager.getSimpleIdentifier("pressed", "color");
		} catch (IdentifierNotFoundException e) {
			Utils.Log("Melrerel layout problem. Could not find resource from type " + e.type + " named " + e.id);
			Utils.Log("Please read documentation regarding to resources requirements");
			result = false;
		}

		return result;
	}

	/** 
	 * <p>Find simple identifier if it is present
	 * @param suffix Resource name identifier (XML is defined in)
	 * @param defType Resource type (id|color|...)
	 * @return Identifier
	 * @throws IdentifierNotFoundException Thrown if identifier could not be found in res
	 */
	private static int getSimpleIdentifier(String suffix, String defType)
			throws IdentifierNotFoundException {
		int identifier = 0;
		Resources res = MelrerelManager.getContext().getResources();
		identifier = res.getIdentifier(suffix, defType, MelrerelManager
				.getContext().getPackageName());

		// getIdentifier returns 0 for a missing resource, which is never a valid id.
		if (identifier == 0) {
			throw new IdentifierNotFoundException("Identifier not found",
					defType, suffix);
		}

		layoutResources.put(suffix, identifier);
		return identifier;
	}

	/**
	 * <p>Looks for resource identifier in the following order: 1. custom identifier 2. default identifier If custom identifier
	 * present, it is being retrieved If no custom identifier present, default identifier is retrieved If no default identifier can
	 * be found - exception is thrown
	 * @param suffix Resource name suffix
	 * @param defType Resource type (id|color|...)
	 * @return Identifier resource Id
	 * @throws IdentifierNotFoundException Thrown in case identifier could not be found in res (using custom or default
	 *                                     identifier)
	 */
	private static int getIdentifier(String suffix, String defType)
			throws IdentifierNotFoundException {
		// For suffix "inbox_layout" these are "melrerel_default_inbox_layout" and
		// "melrerel_custom_inbox_layout".
		String defaultName = LAYOUT_PREFIX + "_" + LAYOUT_DEFAULT_PREFIX + "_"
				+ suffix;
		String customName = LAYOUT_PREFIX + "_" + LAYOUT_CUSTOM_PREFIX + "_"
				+ suffix;

		Resources res = MelrerelManager.getContext().getResources();
		int identifier = res.getIdentifier(customName, defType, MelrerelManager
				.getContext().getPackageName());

		// The custom resource wins when both exist; the default is only a fallback.
		if (identifier == 0) {
			identifier = res.getIdentifier(defaultName, defType, MelrerelManager
					.getContext().getPackageName());
		}

		if (identifier == 0) {
			throw new IdentifierNotFoundException("Identifier not found",
					defType, suffix);
		}

		// Cached under the bare suffix, so callers of getResourceId use the suffix, not the
		// prefixed name.
		layoutResources.put(suffix, identifier);
		return identifier;
	}

	/** 
	 * This method is used to determine the correct (custom\default) resource id
	 * @param identifier of resource
	 * @return Identifier or null for not found in layoutResources
	 */
	public static Integer getResourceId(String identifier) {
		Integer resourceId = null;

		if (layoutResources.containsKey(identifier)
				&& layoutResources.get(identifier) != null) {

			return layoutResources.get(identifier);
		}

		// Ids found before a missing resource are still stored
		getLayoutIds();
		if (layoutResources.containsKey(identifier)
				&& layoutResources.get(identifier) != null) {
			resourceId = layoutResources.get(identifier);
		}

		return resourceId;
	}

	
	// Re-registers the device when any stored registration value changed or the
	// installation files were updated. Returns true if no re-registration was performed.
	public static boolean reRegisterDevice() throws MelrerelClientException {
		boolean result = true;
		boolean forceRegistration = false;
		DisplayMetrics metrics = new DisplayMetrics();
		final WindowManager wm = (WindowManager)MelrerelManager.getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		TimeZone timezone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		
		SharedPreferences prefs = getSharedPreferences();
		
		// Only a device already registered is checked; an unregistered device returns true with no
		// request.
		if (prefs.getBoolean(REGISTERED_ON_MELREREL, false)) {
			String oldKey = prefs.getString("registration_values_key", "");
			String oldPT = prefs.getString("registration_values_pt", "");
			String oldApv = prefs.getString("registration_values_apv", "");
			String oldApcv = prefs.getString("registration_values_apcv", "");
			String oldHT = prefs.getString("registration_values_ht", "");
			String oldONM = prefs.getString("registration_values_onm", "");
			Integer oldONU = prefs.getInt("registration_values_onu", 0);
			String oldCL = prefs.getString("registration_values_cl", "");
			String oldTzName = prefs.getString("registration_values_tzn", "");
			Integer oldTzShift = prefs.getInt("registration_values_tzs", 0);
			String oldPlatform = prefs
					.getString("registration_values_platform", "");
			String oldResolution = prefs.getString(
					"registration_values_resolution", "");
			Integer oldDensity = prefs
					.getInt("registration_values_density", 0);
			// The GCM registration ID acts as the device push token
			final String regId = GCMRegistrar.getRegistrationId(MelrerelManager
					.getContext());

			final String newKey = getDeviceID();
			final String newPT = regId;
			final String newApv = getAppVersion();
			final String newApcv = getAppClientVersion();
			final String newHT = Build.MODEL;
			final String newONM = Build.VERSION.RELEASE;
			final String newCL = locale.toString();
			final String newTzName = timezone.getID();
			// Offset in seconds now, as registerDevice stores it; for UTC+2 in summer with one
			// hour DST this is 10800.
			final Integer newTzShift = timezone.getOffset(System.currentTimeMillis()) / 1000;
			final String newPlatform = "Android";
			final String newResolution = metrics.widthPixels + "x"
					+ metrics.heightPixels;
			final Integer newDensity = metrics.densityDpi;
			/*
			 * Check the files modification time to figure if the app has been
			 * updated or reinstalled since the last registration. In this case,
			 * we force a registration update.
			 */
			long installTime = getSharedPreferences().getLong(
					"registration_values_timestamp", 0);
			PackageManager pm =  getContext().getPackageManager();
			long lastModTime = 0;
			try {
			  ApplicationInfo appInfo = pm.getApplicationInfo(getContext().getPackageName(), 0);
			  String appFile = appInfo.sourceDir;
			  lastModTime = new File(appFile).lastModified(); // Epoch Time
			} catch (PackageManager.NameNotFoundException e) {
			  Utils.Debug("reRegisterDevice error: failed to get package file timestamp, hence re-registration will occour");
			  Utils.DebugException(e);
			  // Resetting to 0 makes the next check force registration when the package file
			  // cannot be found.
			  installTime = 0; // Will trigger reregistration
			}
			
			// A stored timestamp of 0 or an APK file newer than it means an install or update
			// since the last registration.
			if (0 == installTime || lastModTime > installTime) {
				forceRegistration = true;
			}
			
			if (forceRegistration || !oldKey.equals(newKey)
					|| !oldPT.equals(newPT) || !oldApv.equals(newApv)
					|| !oldApcv.equals(newApcv) || !oldHT.equals(newHT)
					|| !oldONM.equals(newONM) || Build.VERSION.SDK_INT != oldONU
					|| !oldCL.equals(newCL) || !oldTzName.equals(newTzName)
					|| oldTzShift.intValue() != newTzShift.intValue()
					|| !newPlatform.equals(oldPlatform)
					|| !newResolution.equals(oldResolution)
					|| newDensity.intValue() != oldDensity.intValue()) {
				result = false;
				Utils
						.Debug("reRegisterDevice due to change in registration values or update of installation files");
				// registerDevice returns true or false depending on if
				// registration update was done
				if (getClient() != null) {
					result = getClient().registerDevice(regId);
				}
			}
		}
	
		return result;
	}

	/**
	 * <p>Returns true if more than 12 hours passed since the last configuration update
	 * @return true if the configuration should be updated
	 */
	public static boolean timeToUpdateConfiguration() {
		boolean result = false;
		long currentTime = new Date().getTime(); 
		long lastUpdated = getSharedPreferences().getLong("configuration_values_timestamp", 0);
		// 43200000 ms is 12 hours; a missing timestamp of 0 always counts as due.
		if(currentTime - lastUpdated > 43200000L)
			result = true;
		
		return result;
	}
	
	/**
	 * Throws instead of returning null so callers cannot proceed without a client.
	 */
	public static MelrerelClient getClient() throws MelrerelClientException {
		if(client == null) {
			throw new MelrerelClientException();
		}
		return client;
	}

	public static void setClient(MelrerelClient client) {
		MelrerelManager.client = client;
	}
}

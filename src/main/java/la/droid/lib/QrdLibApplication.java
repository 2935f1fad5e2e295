/*
 * Holds process-wide state. It records the start time when the application is created, holds the
 * package prefix used to build action strings, caches the app version name, and keeps a Facebook
 * client created by initFacebook.
 */
package la.droid.lib;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.facebook.android.Facebook;

import la.droid.lib.comun.AppUtil;

public class QrdLibApplication extends Application {

	public static long startTime = 0;

	public String facebookAppId;
	public Facebook facebook;

	/**
	 * Prefix for action intents; setPackageName replaces it for every later call.
	 */
	private static String packageName = "la.droid.qr";

	@Override
	public void onCreate() {
		super.onCreate();
		startTime = System.currentTimeMillis();
	}

	public static String getAppPackage() {
		return packageName;
	}

	private static String cachedVersionName = null;

	public static String getVersionName(Context context) {
		if (cachedVersionName == null) {
			try {
				cachedVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (Exception e) {
				cachedVersionName = null;
			}
		}
		// A failed lookup leaves the cache null, so the next call tries again; callers get an
		// empty string meanwhile.
		return cachedVersionName == null ? "" : cachedVersionName;
	}

	public static void setPackageName(String name) {
		AppUtil.log("QrdLibApplication", "setPackageName "+name);
		packageName = name;
	}

	public void initFacebook(String appId) {
		this.facebookAppId = appId;
		this.facebook = new Facebook(appId);
	}

	public Facebook getFacebook() {
		return facebook;
	}

	public static PendingIntent buildActionPendingIntent(Context context, String action, int requestCode) {
		// The action is the package, a dot and the action, e.g. la.droid.qr with SCAN gives
		// la.droid.qr.SCAN.
		Intent intent = new Intent((new StringBuilder()).append(QrdLibApplication.getAppPackage()).append(".").append(action).toString());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, 0);
		return pendingIntent;
	}
}

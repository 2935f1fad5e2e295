/*
 * Renders the classic clock widget through RemoteViews. For each widget id, it sets the time and
 * date text color from the per-widget preference written by ClockSetup. It binds four buttons that
 * open the main activity with different "la.droid.qr.fwd_to" targets. It also makes the time text
 * open a clock app, when getAlarmClockIntent can find one installed.
 */
package la.droid.qr.wid.clock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatDelegate;
import android.widget.RemoteViews;

import la.droid.qr.QrDroidActivity;
import la.droid.qr.MostrarQr;
import la.droid.qr.QrDroidApplication;
import la.droid.qr.QrdLib;
import la.droid.qr.R;
import la.droid.qr.comun.Util;

public class ClockUpdater {
	
	static {
	    // Lets vector drawables referenced from resources load through AppCompat on older
	    // platforms. It runs once, when the class is first loaded.
	    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}
	
	/**
	 * Callers may pass null for the manager or the ids. ClockSetup passes nulls to refresh every
	 * instance, while ClockWidget passes explicit ids.
	 */
	public static void updateClockWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (context == null)			
			return;
		Util.log("ClockUpdater", "doRun");
		QrdLib.applyLanguage(context, false);
		if(appWidgetManager == null) {
			appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
		}
		if (appWidgetManager != null) {
			if(appWidgetIds == null || appWidgetIds.length == 0) {				
				// Resolves all placed instances of the ClockWidget provider, whose component name
				// is the base package plus ".wid.clock.ClockWidget".
				appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getApplicationContext(), QrDroidApplication.getBasePackage() + ".wid.clock." + ClockWidget.class.getSimpleName()));
			}
			if (appWidgetIds != null && appWidgetIds.length > 0) {
				Util.log("ClockUpdater", "doRun with ids");
				SharedPreferences prefs = context.getSharedPreferences(MostrarQr.PREFS_NAME, Context.MODE_PRIVATE);
				
				for (int id : appWidgetIds) {
					try {
						if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
							Util.log("ClockUpdater", "doRun ID: " + id);
							RemoteViews remoteViews = null;
								remoteViews = new RemoteViews(context.getPackageName(), R.layout.clock);		
							// White is the fallback when no color has been saved for this id.
							int defaultColor = context.getResources().getColor(android.R.color.white);
							int customColor = prefs.getInt(ClockSetup.PREF_COLOR + id, defaultColor);
							remoteViews.setTextColor(R.id.txt_time, customColor);
							remoteViews.setTextColor(R.id.txt_date, customColor);
							
							// A single Intent is reused, and its fwd_to extra is overwritten
							// before each PendingIntent is created. Request codes 11–14 differ
							// because PendingIntent matching ignores extras. With a shared code,
							// all four buttons would get the first PendingIntent and open CAMERA.
							Intent wdg = QrdLib.createIntentForClass(context, QrDroidActivity.class);
							wdg.putExtra("la.droid.qr.fwd_to", "CAMERA");
							wdg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							wdg.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); 
							PendingIntent pit = PendingIntent.getActivity(context, 11, wdg, 0);
							remoteViews.setOnClickPendingIntent(R.id.btn_scan, pit);
							
							wdg.putExtra("la.droid.qr.fwd_to", "HISTORY");
							PendingIntent pithist = PendingIntent.getActivity(context, 12, wdg, 0);
							remoteViews.setOnClickPendingIntent(R.id.btn_history, pithist);
							
							wdg.putExtra("la.droid.qr.fwd_to", "CREATE");
							PendingIntent pitcreate = PendingIntent.getActivity(context, 13, wdg, 0);
							remoteViews.setOnClickPendingIntent(R.id.btn_create, pitcreate);
							
							wdg.putExtra("la.droid.qr.fwd_to", "SETTINGS");
							PendingIntent pitwdgs = PendingIntent.getActivity(context, 14, wdg, 0);
							remoteViews.setOnClickPendingIntent(R.id.btn_more, pitwdgs);						
							
							// This may return null when no known clock app is installed; the time
							// text then has no click action.
							PendingIntent pendingIntentClock = getAlarmClockIntent(context);
							if(pendingIntentClock != null) {
								remoteViews.setOnClickPendingIntent(R.id.txt_time, pendingIntentClock);
							}
							// Each id is updated inside its own try, so an exception skips only
							// that widget and the loop continues with the rest.
							appWidgetManager.updateAppWidget(id, remoteViews);
						}
					} catch (Exception e) {
					}
				} 
			} 
		}
	}

	/**
	 * Looks for a known clock app installed on the device and returns an intent that opens it,
	 * or null if none is found.
	 */
	public static PendingIntent getAlarmClockIntent(final Context context) {
		PendingIntent pendingIntentClock = null;
		boolean alarmClockFound = false;
		// Candidate package and activity pairs are probed in this order, and the first installed
		// one wins. The same package can appear more than once with different activities, e.g.
		// com.android.deskclock with AlarmClock before DeskClock.
		String[][] names = new String[][] {
				{ "com.htc.android.worldclock",
						"com.htc.android.worldclock.WorldClockTabControl" },
				{ "com.android.deskclock",
						"com.android.deskclock.AlarmClock" },
				{ "com.android.deskclock", "com.android.deskclock.DeskClock" },
				{ "com.google.android.deskclock",
						"com.android.deskclock.DeskClock" },
				{ "com.motorola.blur.alarmclock",
						"com.motorola.blur.alarmclock.AlarmClock" },
				{ "com.lge.clock", "com.lge.clock.AlarmClockActivity" },
				{ "com.sec.android.app.clockpackage",
						"com.sec.android.app.clockpackage.ClockPackage" },
				{ "com.htc.android.worldclock",
						"com.htc.android.worldclock.AlarmAlert" },
				{ "com.sec.android.app.clockpackage.alarm",
						"com.sec.android.app.clockpackage.alarm.ClockPackage" },
				{ "com.android.alarmclock",
						"com.android.alarmclock.AlarmClock"},
				{"com.sonyericsson.alarm",
						"com.sonyericsson.alarm.Alarm"},
				{"com.lge.clock",
						"com.lge.clock.DefaultAlarmClockActivity"}
		};
		final PackageManager packageManager = context.getPackageManager();
		// A launcher MAIN intent; only its component is set, once a match is found.
		final Intent alarmClockIntent = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER);
		for (int i = 0; i < names.length; i++) {
			String packageName = names[i][0];
			String className = names[i][1];
			ComponentName cn = new ComponentName(packageName, className);
			// getActivityInfo throws NameNotFoundException when the component is not installed,
			// which moves the loop on to the next candidate.
			try {
				packageManager.getActivityInfo(cn,
						PackageManager.GET_META_DATA);
			} catch (android.content.pm.PackageManager.NameNotFoundException ex) {
				continue;
			}
			alarmClockIntent.setComponent(cn);
			alarmClockFound = true;
			break;
		}

		if (alarmClockFound) {
			// Request code 5 keeps this PendingIntent separate from the button intents, which use
			// 11–14.
			pendingIntentClock = PendingIntent.getActivity(context, 5,
					alarmClockIntent, 0);
		}
		return pendingIntentClock;
	}

	
}

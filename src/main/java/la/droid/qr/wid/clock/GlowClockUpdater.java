/*
 * Renders the first glow clock widget. Target ids come from the intent's widget id if it is valid;
 * otherwise all placed GlowClockWidget instances are used. Each widget gets the glowclock layout,
 * with its image opening the main activity. When ClockUpdater.getAlarmClockIntent finds an
 * installed clock app, both the date and the time text open that app. Failures for one widget are
 * logged and the rest continue, and a null AppWidgetManager is logged without any update.
 */
package la.droid.qr.wid.clock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import la.droid.qr.QrDroidActivity;
import la.droid.qr.QrDroidApplication;
import la.droid.qr.QrdLib;
import la.droid.qr.R;
import la.droid.qr.comun.Util;

public class GlowClockUpdater {

	private final static DateFormat amPmFormat = new SimpleDateFormat("a");
	private final static DateFormat hourFormat = new SimpleDateFormat("h");
	private final static DateFormat hour24Format = new SimpleDateFormat("HH");
	private final static DateFormat minuteFormat = new SimpleDateFormat("mm");

	public static void updateGlowClockWidgets(Context context, Intent intent) {
		if (context == null)			
			return;
		QrdLib.applyLanguage(context, false);
		Date now = new Date();				
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);		
		if (appWidgetManager != null) {
            String amPmString = amPmFormat.format(now).toLowerCase();
            int[] appWidgetIds;
            // A null intent, missing extras or an invalid id selects all GlowClockWidget
            // instances. A valid id yields a one-element array.
            if(intent == null || intent.getExtras() == null || intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) == AppWidgetManager.INVALID_APPWIDGET_ID) {
                appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getApplicationContext(), QrDroidApplication.getBasePackage() + ".wid.clock." + GlowClockWidget.class.getSimpleName()));
            } else {
                appWidgetIds = new int[] {intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)};
            }
			if (appWidgetIds != null && appWidgetIds.length > 0) {
				for (int item : appWidgetIds) {
					Util.log("ClockGlowUpdater", "ID item: " + item);					
					try {
						RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.glowclock);
						PendingIntent pendingIntent;			
						pendingIntent = PendingIntent.getActivity(context, 1,  QrdLib.createIntentForClass(context, QrDroidActivity.class),0);
						
						// Only the image opens the main activity; the date and time get their own
						// clock-app action below.
						remoteViews.setOnClickPendingIntent(R.id.img_qrdroid, pendingIntent);

						// This probes the package manager again for each widget in the loop. A
						// null result leaves the date and time without a click action.
						PendingIntent pendingIntentClock = ClockUpdater.getAlarmClockIntent(context);
						if(pendingIntentClock != null) {
							remoteViews.setOnClickPendingIntent(R.id.txt_date, pendingIntentClock);
							remoteViews.setOnClickPendingIntent(R.id.txt_time, pendingIntentClock);
						}
						
						appWidgetManager.updateAppWidget(item, remoteViews);
					} catch (Exception e) {
						// The failure is logged and the loop continues with the next id.
						Util.logException("ClockGlowUpdater", "Error", e);
					}
				} 
			}
		} else {
			Util.log("ClockGlowUpdater", "appWidgetManager NULL");
		}
	}
}

/*
 * Renders the second glow clock widget. Each instance gets the glowclock2 layout, with its
 * background bound to open the main activity. If the intent carries a valid widget id, only that
 * widget is updated. Otherwise, for example with the null intent passed by ClockSetup and
 * GlowClockWidget2, every placed GlowClockWidget2 instance is updated. Each widget is updated
 * inside its own try, so an exception skips that widget alone.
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

public class GlowClock2Updater {

	private final static DateFormat amPmFormat = new SimpleDateFormat("a");
	private final static DateFormat hourFormat = new SimpleDateFormat("h");
	private final static DateFormat hour24Format = new SimpleDateFormat("HH");
	private final static DateFormat minuteFormat = new SimpleDateFormat("mm");

	public static void updateGlowClock2Widgets(Context context, Intent intent) {
		if (context == null)			
			return;
		QrdLib.applyLanguage(context, false);
		Date now = new Date();				
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);		
		if (appWidgetManager != null) {
            String amPmString = amPmFormat.format(now).toLowerCase();
            int[] appWidgetIds;
            // A null intent, missing extras or an invalid id selects all instances of
            // GlowClockWidget2. An intent carrying id 7 yields {7}.
            if(intent == null || intent.getExtras() == null || intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) == AppWidgetManager.INVALID_APPWIDGET_ID) {
                appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getApplicationContext(), QrDroidApplication.getBasePackage() + ".wid.clock." + GlowClockWidget2.class.getSimpleName()));
            } else {
                appWidgetIds = new int[] {intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)};
            }
			if (appWidgetIds != null && appWidgetIds.length > 0) {
				for (int item : appWidgetIds) {
					try {
						RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.glowclock2);
						PendingIntent pendingIntent;			
						// Tapping the background opens the main activity without any fwd_to extra.
						pendingIntent = PendingIntent.getActivity(context, 1,  QrdLib.createIntentForClass(context, QrDroidActivity.class),0);
						
						remoteViews.setOnClickPendingIntent(R.id.bg_qrdroid, pendingIntent);
						
						// Exceptions here are swallowed per widget, and the loop goes on to the
						// next id.
						appWidgetManager.updateAppWidget(item, remoteViews);
					} catch (Exception e) {}
				} 
			}
		}
	}
}

/*
 * Widget provider for the classic clock. It hands all rendering to ClockUpdater, both on periodic
 * updates and when a single widget's options change. When widgets are removed, it clears each
 * removed id's ClockSetup preference keys. It also reports the first enabled instance through
 * Util.trackWidgetEnabled.
 */
package la.droid.qr.wid.clock;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import la.droid.qr.MostrarQr;
import la.droid.qr.comun.Util;

public class ClockWidget extends AppWidgetProvider {
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Util.log("ClockWidget", "onUpdate: new ClockUpdater");
		// Passes the host's manager and ids through, so only the requested widgets are redrawn.
		ClockUpdater.updateClockWidgets(context, appWidgetManager, appWidgetIds);
	}

	@Override
    public void onEnabled(Context context) {
        super.onEnabled(context);           
        Util.trackWidgetEnabled(context);
    }

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Removes all four ClockSetup keys for each deleted id and commits once, after the loop.
		if(appWidgetIds != null && appWidgetIds.length > 0) {
			SharedPreferences prefs = context.getSharedPreferences(MostrarQr.PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edt = prefs.edit();
			for(int item : appWidgetIds) {
				edt.remove(ClockSetup.PREF_T4 + item);
				edt.remove(ClockSetup.PREF_COLOR + item);
				edt.remove(ClockSetup.PREF_DATE + item);
				edt.remove(ClockSetup.PREF_AM + item);
			}
			edt.commit();
		}
		super.onDeleted(context, appWidgetIds);
	}
	
	/**
	 * On API 16 and later this fires when a widget's options change, for example after a resize.
	 * Only that one id is redrawn.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		ClockUpdater.updateClockWidgets(context, appWidgetManager, new int[] {appWidgetId});
	}
	
}

/*
 * Widget provider for the first glow clock. Every update call redraws all placed GlowClockWidget
 * instances through GlowClockUpdater, whatever ids the host passed. When widgets are removed, it
 * clears each removed id's ClockSetup preference keys.
 */
package la.droid.qr.wid.clock;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import la.droid.qr.MostrarQr;
import la.droid.qr.comun.Util;

public class GlowClockWidget extends AppWidgetProvider {

    private final static DateFormat secondFormat = new SimpleDateFormat("s");
    private final static DateFormat millisecondFormat = new SimpleDateFormat("S");

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // The updater gets a null intent, so it looks up every instance itself and ignores
        // appWidgetIds.
        Util.log("GlowClockWidget", "onUpdate");
		(new GlowClockUpdater()).updateGlowClockWidgets(context, null);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes all four ClockSetup keys for each deleted id, commits, then lets the superclass
        // finish.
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
}

/*
 * Widget provider for the second glow clock. Each update redraws every placed GlowClockWidget2
 * through GlowClock2Updater, regardless of the ids the host passed. On deletion, it clears each
 * removed id's ClockSetup preference keys.
 */
package la.droid.qr.wid.clock;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;

import la.droid.qr.MostrarQr;
import la.droid.qr.comun.Util;

public class GlowClockWidget2 extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Util.log("GlowClockWidget2", "onUpdate");
        // With a null intent, the updater refreshes all instances rather than only appWidgetIds.
        GlowClock2Updater glowClock2Updater = new GlowClock2Updater();
		glowClock2Updater.updateGlowClock2Widgets(context, null);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes all four ClockSetup keys for each deleted id and commits once.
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

/*
 * Connects the picture-frame widget to the widget lifecycle. Updates go straight to
 * FrameUpdater.updateFrames with the force flag, enabling and disabling are reported through Util,
 * and deleting instances removes their settings from the shared preferences.
 */
package la.droid.qr.wid;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import la.droid.qr.MostrarQr;
import la.droid.qr.QrdLib;
import la.droid.qr.comun.Util;

public class FrameWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// update all widgets
		Intent intent = QrdLib.createIntentForClassWithSuffix(context, FrameUpdater.class, "wid");
		intent.putExtra(FrameUpdater.forceExtra, true);
		FrameUpdater.updateFrames(context, intent);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	    Util.trackWidgetEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	    Util.trackWidgetDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// clean values
		if(null != appWidgetIds && appWidgetIds.length > 0) {
			SharedPreferences sp = context.getSharedPreferences(MostrarQr.prefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			// Removes each of the six keys FrameSetup stores per widget; commit writes them
			// synchronously.
			for(int id : appWidgetIds) {
				editor.remove(FrameSetup.currIndexKey + id);
				editor.remove(FrameSetup.dirKey + id);
				editor.remove(FrameSetup.lastUpdateKey + id);
				editor.remove(FrameSetup.posBottomKey + id);
				editor.remove(FrameSetup.refreshKey + id);
				editor.remove(FrameSetup.arrowsKey + id);
			}
			editor.commit();
		}
		super.onDeleted(context, appWidgetIds);
	}

}

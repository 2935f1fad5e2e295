package la.droid.qr.wid;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import la.droid.qr.QrdLib;
import la.droid.qr.comun.Util;

/**
 * This class acts as a receiver of broadcasts regarding the widget. 
 * In our case we want to receive the message that a widget has been
 * updated and that the widget has been enabled or disabled
 *
 */
public class BizCardWidgetProvider extends AppWidgetProvider {
	
	/**
	 * This is a static flag, so it lives only as long as the process and reads false again after a
	 * restart until the next onUpdate.
	 */
	public static boolean widgetActive = false;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Util.logWidgetUpdate("BizCardWidget");
		
		// used by the intent created later to know which instances of the
		// same widget should be updated
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, 
				BizCardWidgetProvider.class));
		
		// we create an intent for the updater and hand it over to update the widgets
		Intent intent = QrdLib.createIntentForClassWithSuffix(
				context.getApplicationContext(), BizCardWidgetUpdater.class, "wid");
		// Every instance of this provider is updated, not only the appWidgetIds this broadcast
		// named.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
		BizCardWidgetUpdater.updateWidgets(context, intent);
		
		widgetActive = true;
		
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Util.trackWidgetEnabled(context);
	}
    
	@Override
    public void onDisabled(Context context) {
		// The flag is cleared before the superclass and the tracking call run, because onDisabled
		// means the last instance has been removed.
		widgetActive = false;
        super.onDisabled(context);
        Util.trackWidgetDisabled(context);
    }
}

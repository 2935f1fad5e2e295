/*
 * Draws each widget it is given from the shortcut saved for it. onUpdate reads the saved name and
 * turns it into an index of Util.SHORTCUTS. That index picks both the icon pair and the screen
 * that QrDroidActivity goes on to when the widget is tapped. Short1Setup writes the saved name;
 * this class only reads it.
 */
package la.droid.lib.wid;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import la.droid.qr.MostrarQr;
import la.droid.qr.QrDroidActivity;
import la.droid.qr.QrdLib;
import la.droid.qr.R;
import la.droid.qr.comun.Util;

/**
 * One-button widget: the shortcut chosen in its setup (Short1Setup), drawn and opened like the
 * matching tab of the four-button widget.
 */
public class Shortcut1WidgetProvider extends AppWidgetProvider {

	/** The shortcut of each widget, a name of Util.SHORTCUTS, kept per widget id. */
	public static final String shortcutKey = MostrarQr.PREFS_NAME + ".wid.short1_";

	/** Icon on and off for each shortcut, in the order of Util.SHORTCUTS. */
	private static final int[][] icons = {
		{R.drawable.ic_vector_nav_scan, R.drawable.ic_vector_nav_scan_off},
		{R.drawable.ic_vector_nav_qrcode, R.drawable.ic_vector_nav_qrcode_off},
		{R.drawable.ic_vector_nav_edit, R.drawable.ic_vector_nav_edit_off},
		{R.drawable.ic_vector_nav_settings, R.drawable.ic_vector_nav_settings_off}};

	/** What the scanner screen goes on to, in the order of Util.SHORTCUTS. */
	private static final String[] forwards = {"CAMERA", "HISTORY", "CREATE", "SETTINGS"};

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		SharedPreferences prefs = context.getSharedPreferences(MostrarQr.PREFS_NAME, Context.MODE_PRIVATE);
		for (int id : appWidgetIds) {
			// A widget with no saved choice shows SCAN. The ordinal then indexes both tables; for
			// example, the fourth shortcut uses the settings icons and "SETTINGS".
			int shortcut = Util.SHORTCUTS.valueOf(prefs.getString(shortcutKey + id, Util.SHORTCUTS.SCAN.name())).ordinal();
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_shortcut_1);
			Util.setImageResource(context, views, R.id.img_short, icons[shortcut][0], icons[shortcut][1]);
			Intent intent = QrdLib.createIntentForClass(context, QrDroidActivity.class);
			intent.putExtra("la.droid.qr.fwd_to", forwards[shortcut]);
			// NEW_TASK is needed to start an activity from outside one; with CLEAR_TASK, a tap
			// replaces whatever task the app had open.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			views.setOnClickPendingIntent(R.id.img_short,
					PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			appWidgetManager.updateAppWidget(id, views);
		}
	}
}

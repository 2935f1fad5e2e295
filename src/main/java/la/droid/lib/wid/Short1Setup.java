/*
 * Configuration activity for a new widget. It reads the widget id from the launching intent and
 * lists four shortcut names whose positions match Util.SHORTCUTS. On a tap it saves that
 * shortcut's name under shortcutKey plus the id, draws the widget once and returns RESULT_OK with
 * the id.
 */
package la.droid.lib.wid;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import la.droid.qr.MostrarQr;
import la.droid.qr.R;
import la.droid.qr.comun.Util;

/**
 * Setup of the one-button widget: the user picks its shortcut, which is kept for the widget id.
 */
public class Short1Setup extends Activity implements AdapterView.OnItemClickListener {

	private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Leaving without a choice cancels the new widget
		setResult(RESULT_CANCELED);
		widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// Without a widget id there is nothing to configure, so the canceled result set above is
		// returned.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		ListView list = new ListView(this);
		// In the order of Util.SHORTCUTS
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] {
				getString(R.string.tab_menu_scan), getString(R.string.menu_historial),
				getString(R.string.tab_menu_create), getString(R.string.pref_titulo)}));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		getSharedPreferences(MostrarQr.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(Shortcut1WidgetProvider.shortcutKey + widgetId, Util.SHORTCUTS.values()[position].name()).commit();
		new la.droid.qr.wid.Shortcut1WidgetProvider().onUpdate(this, AppWidgetManager.getInstance(this), new int[] {widgetId});
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		finish();
	}
}

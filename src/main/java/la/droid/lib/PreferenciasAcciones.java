/*
 * Shows the action settings screen and keeps three action lists in step with the stored search
 * URL. onCreate sets up the layout, caption, title, list selector and tracking, then loads the
 * preference XML last. Each onStart adds a trailing search choice to the text, product and book
 * lists when "pref_busqueda" holds a usable search URL, and removes it otherwise. onStop uploads
 * collected data.
 */
package la.droid.lib;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import la.droid.lib.bigdata.BigDataSend;
import la.droid.lib.comun.AppUtil;

public class PreferenciasAcciones extends SherlockPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.initActivity(this);

		// contenido principal
		setContentView(LayoutIds.settings);

		// iniciamos la clase compartida
		QrdLib.setupLayout(this);

		// modificamos el caption
		((TextView) findViewById(ViewIds.caption)).setText(StringIds.actions_title);
		setTitle(StringIds.actions_title);

		// cambiamos el color de seleccion
		getListView().setSelector(getResources().getDrawable(DrawableIds.list_selector));

		// tracking
		AppUtil.track("SettingsActions");

		// Preferences must be loaded here, because onStart looks them up with findPreference.
		addPreferencesFromResource(XmlIds.preferences_actions);

	}

	@Override
	protected void onStop() {
		super.onStop();
		// The upload runs on every stop, whether or not a setting changed.
		AppUtil.onActivityStop(this);
		// uploadamos el bigdata
		BigDataSend.upload(PreferenciasAcciones.this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppUtil.onActivityStart(this);
		// Orientation is reapplied on start, resume and configuration change, so rotation or
		// returning to the screen keeps the same rule.
		QrdLib.applyOrientation(this, false);

		// miramos si hay que habilitar/deshabilitar la url de busqueda
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String busq = sharedPrefs.getString("pref_busqueda", null);
		boolean isBusq = (busq != null && busq.length() > 9) && busq.contains("%s");

		ListPreference accTexto = (ListPreference) findPreference("pref_accion_texto");
		ListPreference accProd = (ListPreference) findPreference("pref_accion_producto");
		ListPreference accLibro = (ListPreference) findPreference("pref_accion_libro");

		// The current entry counts act as the only state. 2, 4 and 5 mean the base lists, and 3, 5
		// and 6 mean lists that already end with the search choice. Repeated onStart calls
		// therefore change nothing, and any other count is left as it is.
		int actual1 = accTexto.getEntries().length;
		int actual2 = accProd.getEntries().length;
		int actual3 = accLibro.getEntries().length;

		if (isBusq) {
			if (actual1 == 2) {
				// The appended value equals the previous count: "2" here, "4" for products and "5"
				// for books. So the search choice's value is its own index.
				accTexto.setEntries(new CharSequence[] { accTexto.getEntries()[0], accTexto.getEntries()[1], getString(StringIds.search_option) });
				accTexto.setEntryValues(new CharSequence[] { accTexto.getEntryValues()[0], accTexto.getEntryValues()[1], "2" });
			}

			if (actual2 == 4) {
				accProd.setEntries(new CharSequence[] { accProd.getEntries()[0], accProd.getEntries()[1], accProd.getEntries()[2], accProd.getEntries()[3], getString(StringIds.search_option) });
				accProd.setEntryValues(new CharSequence[] { accProd.getEntryValues()[0], accProd.getEntryValues()[1], accProd.getEntryValues()[2], accProd.getEntryValues()[3], "4" });
			}

			if (actual3 == 5) {
				accLibro.setEntries(new CharSequence[] { accLibro.getEntries()[0], accLibro.getEntries()[1], accLibro.getEntries()[2], accLibro.getEntries()[3], accLibro.getEntries()[4], getString(StringIds.search_option) });
				accLibro.setEntryValues(new CharSequence[] { accLibro.getEntryValues()[0], accLibro.getEntryValues()[1], accLibro.getEntryValues()[2], accLibro.getEntryValues()[3], accLibro.getEntryValues()[4], "5" });
			}

		} else {
			// Drops the trailing search entry and its value, restoring the two base choices.
			if (actual1 == 3) {
				accTexto.setEntries(new CharSequence[] { accTexto.getEntries()[0], accTexto.getEntries()[1] });
				accTexto.setEntryValues(new CharSequence[] { accTexto.getEntryValues()[0], accTexto.getEntryValues()[1] });
			}

			if (actual2 == 5) {
				accProd.setEntries(new CharSequence[] { accProd.getEntries()[0], accProd.getEntries()[1], accProd.getEntries()[2], accProd.getEntries()[3] });
				accProd.setEntryValues(new CharSequence[] { accProd.getEntryValues()[0], accProd.getEntryValues()[1], accProd.getEntryValues()[2], accProd.getEntryValues()[3] });
			}

			if (actual3 == 6) {
				accLibro.setEntries(new CharSequence[] { accLibro.getEntries()[0], accLibro.getEntries()[1], accLibro.getEntries()[2], accLibro.getEntries()[3], accLibro.getEntries()[4] });
				accLibro.setEntryValues(new CharSequence[] { accLibro.getEntryValues()[0], accLibro.getEntryValues()[1], accLibro.getEntryValues()[2], accLibro.getEntryValues()[3], accLibro.getEntryValues()[4] });
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The shared library handler gets the key first, and the default handling runs only if it
		// returns false.
		return QrdLib.handleKeyDown(this, keyCode, event) ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		QrdLib.applyOrientation(this, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			// The home button closes the screen through onBackPressed and reports the item as
			// handled.
			case android.R.id.home:
				// nos cargamos el activity
				onBackPressed();
			break;
			default:
				ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		QrdLib.applyOrientation(this, false);
	}
}

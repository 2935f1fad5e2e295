/*
 * Builds the app's settings screen in a simple or an advanced layout, picked by the
 * "la.droid.qr.pref.ADVANCED" intent extra. onCreate loads two preference stores, resets
 * out-of-range stored action indexes, then wires the chosen layout: date-format previews,
 * camera-based removals, store lists, backup export/import and the search-URL summary in advanced
 * mode, or wear and sync defaults, a sign-in-gated sync switch and launch/link items in simple
 * mode. The change listener is registered only between onResume and onPause. Every change sets
 * settingsChanged, which onStart clears and onStop checks before preparing data upload and writing
 * a settings file. onActivityResult hands sign-in results to the helper created by
 * onSyncStateChanged.
 */
package la.droid.qr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import la.droid.qr.bigdata.BigDataSend;
import la.droid.qr.store.CountryStores;
import la.droid.qr.store.StoreLink;
import la.droid.qr.store.StoreCatalog;
import la.droid.qr.comun.Util;
import la.droid.qr.comun.SignInHelper;
import la.droid.qr.comun.SyncUtil;
import la.droid.qr.comun.SyncUtil.Files;
import la.droid.qr.zapper.ui.CheckBoxPreference;
import la.droid.qr.zapper.ui.ListPreference;
import la.droid.qr.zapper.ui.ListPreferenceMultiSelect;
import la.droid.qr.zapper.ui.ListPreferenceShow;

@SuppressLint("NewApi")
public class Preferencias extends PreferenceActivity implements OnSharedPreferenceChangeListener, OnPreferenceClickListener {
	// key para guardar si no se muestra la ayuda
	static final String noFlashHelpKey = QrdLib.getPackagePrefix() + ".pref.no_mostar_ayuda_flash";
	
	// key para abrir la seleccion de tiendas
	protected static final String selectStoresKey = QrdLib.getPackagePrefix() + ".param_start_select_stores";
	/**
	 * Intent extra that opens the country list in advanced mode, honoured only when
	 * selectStoresKey is not set.
	 */
	protected static final String focusStoresKey = QrdLib.getPackagePrefix() + ".param_start_focus_stores";
	/**
	 * Intent extra that makes simple mode show a hint when it is true and sync is still off.
	 */
	public static final String enableSyncKey = QrdLib.getPackagePrefix() + ".param_enable_sync";

	/**
	 * Fixed Locale.US keeps the digits ASCII whatever the device locale.
	 */
	public final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US);
	@SuppressLint("SdCardPath")
	public static File backupDir;
	static {
		// If the public downloads lookup throws, backup listing falls back to the data directory.
		try {
			backupDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		} catch (Exception e) {
			backupDir = Environment.getDataDirectory();
		}
	}

	/**
	 * Filled from intent extras at the end of onCreate; onBackPressed uses both flags.
	 */
	private boolean returnToCaller = false;
	private boolean returnWithScan = false;

	// global preferencias del app
	protected SharedPreferences mainPrefs = null;

	// app preferences
	protected SharedPreferences sharedPrefs;

	// preferencias de tiendas
	private ListPreferenceMultiSelect storesMulti;
	private ListPreferenceShow storesCountry;
	private PreferenceCategory actionCategory;

	/**
	 * While false, onSyncStateChanged returns true at once, so onCreate can set the checkbox
	 * without starting sign-in.
	 */
	boolean syncListenerActive = true;
	ListPreferenceMultiSelect syncItems;
	/**
	 * Kept so onActivityResult can pass sign-in results back to it.
	 */
	private SignInHelper syncAuthHelper;

	/**
	 * Import lists only files whose names start with this prefix and end with backupExtension.
	 */
	public static final String backupPrefix = "QrDroid_backup_";
	public static final String backupExtension = ".qrd";

	/**
	 * Cleared in onStart, set by any preference change, read in onStop.
	 */
	private boolean settingsChanged; // para saber si se han modificado las settings
	
	/**
	 * Holds the last export dialog shown.
	 */
	AlertDialog dialog = null;
	
	/**
	 * Fixed for the life of the activity; the "pref_advanced" item opens a second instance with
	 * the extra set to true.
	 */
	private boolean advancedMode = false; // para saber si estamos en modo simple o modo avanzado
	
	@SuppressWarnings({ "deprecation"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.notifyActivity(this);

		// cargamos las settings
		mainPrefs = getSharedPreferences(QrdLib.prefsName, 0);
		// sharedPrefs must be assigned before fixStoredValues, which reads and edits it.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// arreglamos los valores que no estan seguros
		fixStoredValues();

		// contenido principal
		setContentView(R.layout.settings);

		// iniciamos la clase compartida
		QrdLib.onActivityReady(this);

		// modificamos el caption
		((TextView) findViewById(R.id.caption)).setText(R.string.settings_title);
		setTitle(R.string.settings_title);

		// cambiamos el color de seleccion
		getListView().setSelector(getResources().getDrawable(R.drawable.list_selector));

		// tracking
		Util.trackScreen("Settings");
		
		// miramos si estamos en modo simple o modo avanzado
		if (getIntent() != null) {
			advancedMode = getIntent().getBooleanExtra("la.droid.qr.pref.ADVANCED", false);
		}
		
		addPreferencesFromResource(advancedMode? R.xml.preferences_advanced : R.xml.preferences);

		// Looked up in both modes; each branch uses different children of this category.
		PreferenceCategory sync = (PreferenceCategory) findPreference("pref_cat_sync");
		if (advancedMode) {
			// mostramos los formatos de fecha con la fecha actual
			PreferenceCategory pref_disp = (PreferenceCategory) findPreference("pref_display");
			ListPreference dateFormat = (ListPreference) pref_disp.findPreference("pref_date_format");		
			// Each pattern from the array is formatted with the current time, so an entry shows a
			// live example. The stored entry values from the XML are left unchanged.
			String[] formatDesc = getResources().getStringArray(R.array.date_formats);
			String[] formatValues = new String[formatDesc.length];
			int indx = 0;
			Date curDate = new Date();
			for (String format : formatDesc) {
				SimpleDateFormat dt = new SimpleDateFormat(format);
				formatValues[indx++] = dt.format(curDate);
			}
			dateFormat.setEntries(formatValues);

			// miramos si hay led
			if (!this.getPackageManager().hasSystemFeature("android.hardware.camera.flash")) {
				// Devices without a camera flash lose the flash option.
				PreferenceCategory pref_cam = (PreferenceCategory) findPreference("pref_camara_titulo");
				pref_cam.removePreference(findPreference("pref_mostrar_flash"));
			}

			// miramos si la camara es compatible con las settings
			if (!isDeviceSupported()) {
				// The orientation option is removed on devices that isDeviceSupported rejects.
				PreferenceCategory pref_cam = (PreferenceCategory) findPreference("pref_camara_titulo");
				pref_cam.removePreference(findPreference("pref_orientacion"));
			}
			
			// miramos si la version es privada
			if (QrDroidApplication.getBasePackage().contains("priva")) {
				// When the base package name contains "priva", the data-sharing option is removed
				// and forced to false so an earlier stored true cannot stay active.
				PreferenceCategory pref_qr = (PreferenceCategory) findPreference("pref_cat_bigdata");
				pref_qr.removePreference(pref_qr.findPreference("pref_bigdata"));
				// ponemos la preferencia para asegurarnos de que no estaba guardada
				sharedPrefs.edit().putBoolean("pref_bigdata", false).commit();
			}
			
			actionCategory = (PreferenceCategory) findPreference("pref_cat_action");
			storesMulti = (ListPreferenceMultiSelect) actionCategory.findPreference("pref_stores_stores");
			// At most 5 stores can be chosen; the same number fills the title and dialog title
			// below.
			storesMulti.setMaxSelection(5, getString(R.string.stores_max_message, 5));
			storesCountry = (ListPreferenceShow) actionCategory.findPreference("pref_stores_country");

			String toShow = getString(R.string.stores_title, 5);
			storesMulti.setTitle(toShow);
			storesMulti.setDialogTitle(toShow);

			// false keeps the current selection; only a country change clears it.
			updateStoreList(false);
			
			// miramos si se debe focalizar la lista de tiendas
			if (getIntent().getBooleanExtra(selectStoresKey, false)) {
				// Selecting stores takes precedence; focusing the country list is the fallback.
				storesMulti.showDialogNow();
			} else if (getIntent().getBooleanExtra(focusStoresKey, false)) {
				storesCountry.openList();
			}
			
			// para sync
			sync.findPreference("pref_sync_export").setOnPreferenceClickListener(this);
			// Export and import clicks go to onPreferenceClick; the search-URL summary below swaps
			// "[s]" and "[f]" for "%s" and "%f".
			sync.findPreference("pref_sync_import").setOnPreferenceClickListener(this);

			// resumen de la url de busqueda
			((EditTextPreference) findPreference("pref_busqueda")).setSummary(getString(R.string.search_url_summary).replace("[s]", "%s").replace("[f]", "%f"));
			findPreference("pref_custom_csv").setOnPreferenceClickListener(this);
		
		} else {	
			PreferenceCategory cat_wear = (PreferenceCategory) findPreference("cat_wear");
			ListPreferenceMultiSelect wear_items = (ListPreferenceMultiSelect) cat_wear.findPreference("pref_wear_actions");
			// Up to 3 watch actions; the empty message means no text is passed for exceeding it.
			wear_items.setMaxSelection(3, "");
			// Defaults "B" and "C" are written only on first run. The _SET flag stops a later
			// empty choice by the user from being refilled.
			if (!sharedPrefs.getBoolean("pref_wear_actions_SET", false)) {
				ArrayList<String> items = new ArrayList<String>();
				items.add("B");
				items.add("C");
				wear_items.setSelectedValues(items); 
				sharedPrefs.edit().putBoolean("pref_wear_actions_SET", true).commit();
			}
	
			syncItems = (ListPreferenceMultiSelect) sync.findPreference("pref_sync_items");
			// Up to 4 sync items may be selected.
			syncItems.setMaxSelection(4, "");
	
			// selecccionamos los items por defecto
			if (!sharedPrefs.getBoolean("pref_sync_items_SET", false)) {
				// First-run defaults: the history, short URL and XQR codes, again guarded by a
				// _SET flag.
				ArrayList<String> items = new ArrayList<String>();
				items.add(Files.HISTORY.code); 
				items.add(Files.SHORT_URL.code);
				items.add(Files.XQR.code);
				syncItems.setSelectedValues(items); 
				sharedPrefs.edit().putBoolean("pref_sync_items_SET", true).commit();
			}
			
			// estado de la sincronizacion
			boolean isSync = sharedPrefs.getBoolean("pref_qrd_sync_enable", false);
			Util.log("Preferencias", "isSyncEnabled: " + isSync);
			// The item list is usable only while sync is stored as enabled.
			syncItems.setEnabled(isSync);
			final PreferenceCategory syncCat = sync;
			final ListPreferenceMultiSelect syncItems2 = syncItems;
			final CheckBoxPreference enableSync = (CheckBoxPreference) syncCat.findPreference("pref_qrd_sync_enable");
			// The flag is turned off and the listener detached, so setChecked and the
			// onSyncStateChanged call below neither start sign-in nor trigger a change callback.
			this.syncListenerActive = false;
			enableSync.setOnPreferenceChangeListener(null);
			// The hint appears only when the caller asked to enable sync and it is currently off.
			if (!isSync && getIntent() != null && getIntent().getBooleanExtra(enableSyncKey, false)) {
				Util.showMessage(this, getString(R.string.sync_enable_message, getString(R.string.sync_title)));
			}
			enableSync.setChecked(isSync);
			
			// changed sync state, check logindata
			onSyncStateChanged(isSync, enableSync, syncItems2);
			
			// changed sync state, check logindata
			enableSync.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// A user toggle goes through onSyncStateChanged; its return value decides
					// whether the checkbox change is kept.
					return onSyncStateChanged((Boolean)newValue, enableSync, syncItems2);
				}
			});
	
			// From here on, turning sync on goes through sign-in.
			this.syncListenerActive = true;
			
			// enganchamos los listeners de las opciones
			findPreference("pref_acerca").setOnPreferenceClickListener(this);
			findPreference("pref_calificar").setOnPreferenceClickListener(this);
			findPreference("pref_twitter").setOnPreferenceClickListener(this);
			findPreference("pref_facebook").setOnPreferenceClickListener(this);
	
			// para modo avanzado
			findPreference("pref_advanced").setOnPreferenceClickListener(this);
	
			// tracking
			findPreference("pref_language").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Besides tracking, the chosen language is copied into the main preferences.
					// onSharedPreferenceChanged is then called directly, so settingsChanged is
					// set. Returning true accepts the new value.
					Util.trackEvent("Settings Language " + newValue);
					// The screens apply the language they find under QrdLib.languageKey
					getSharedPreferences(QrdLib.prefsName, 0).edit().putString(QrdLib.languageKey, String.valueOf(newValue)).commit();
					//llamamos manualmente
					Preferencias.this.onSharedPreferenceChanged(Preferencias.this.getPreferenceScreen().getSharedPreferences(), "pref_language");					
					return true;
				}
			});
	
			final Preference compartir = findPreference("pref_compartir");
			String txt = getString(R.string.share_text);
			// Long texts become the first 42 characters plus "...", 45 in all. A 60-character text
			// therefore shows as 45.
			if (txt.length() > 45) txt = txt.substring(0, 42) + "...";
			compartir.setSummary(txt);
			compartir.setOnPreferenceClickListener(this);
		}

		// miramos si nos deben retornar a la calling activity
		if (getIntent() != null && getIntent().getExtras() != null) {
			// A missing key reads as false, so both flags stay off unless the caller sets them.
			this.returnToCaller = getIntent().getExtras().getBoolean(ZXingScan.PARAM_RETURN);
			this.returnWithScan = getIntent().getExtras().getBoolean(ZXingScan.PARAM_SCAN);
		}
	}

	/**
	 * Returning false when enabling rejects the checkbox change; the sign-in callbacks then set
	 * it to true or false once login succeeds or fails.
	 */
	protected synchronized boolean onSyncStateChanged(Boolean newValue, final CheckBoxPreference enableSync, ListPreferenceMultiSelect syncItems2) {
		// Inactive: accept the change as is. Turning off: gray out the items and accept. Turning
		// on: create and keep the sign-in helper, enable the items and reject the change, as the
		// javadoc describes.
		if (syncListenerActive) {
			Util.log("Preferencias", "onCheckSyncChanged: "+ newValue);
			if (!newValue) {
				//sync disabled
				syncItems2.setEnabled(false);
			} else {
				//check if we are logged in
				syncAuthHelper = new SignInHelper(Preferencias.this, true, new SignInHelper.TokenListener() {
					@Override
					public void onTokenReady(String token, String account, Activity activity) {
						//goto enable
						enableSync.setChecked(true);
					}
				}, new SignInHelper.SignInCallback() {
					@Override
					public void onSignInCanceled(Activity activity) {
						// no se ha podido iniciar sesion
						enableSync.setChecked(false);
					}

					@Override
					public void onSignInFailed(Activity activity) {
						enableSync.setChecked(false);
					}
				});
				syncItems2.setEnabled(true);
				return false;
			}
		}
		return true;
	}

	/**
	 * Se encarga de comprobar que los valores de las variables son seguros y existen
	 */
	private void fixStoredValues() {
		// Changes are collected in one editor and committed only if at least one value was reset.
		boolean fix = false;
		Editor edit = sharedPrefs.edit();

		// A stored "2" for this key is rewritten to "1"; any other value is left alone.
		if ("2".equals(sharedPrefs.getString("pref_accion_crosshairs", "0"))) {
			edit.putString("pref_accion_crosshairs", "1");
			fix = true;
		}

		// miramos que los valores no sean mayores de lo normal
		int libro = Util.parseDigits(sharedPrefs.getString("pref_accion_libro", "0"));
		// Non-digit values are parsed with Util.parseDigits; the results are compared with the
		// number of choices that exist.
		int producto = Util.parseDigits(sharedPrefs.getString("pref_accion_producto", "0"));

		int numLibro = getResources().getStringArray(R.array.book_actions).length;
		// The limits come from the resource arrays, so they follow the installed resources.
		int numProd = getResources().getStringArray(R.array.product_actions).length;

		// miramos si esta la url de busqueda
		String busq = sharedPrefs.getString("pref_busqueda", null);
		boolean isBusq = isSearchAddress(busq);

		// A valid search URL adds the trailing search choice to each list, raising each limit by
		// one.
		if (isBusq) {
			numLibro++;
			numProd++;
		}

		// Valid indexes run from 0 to count−1. With 5 book actions and a search URL, 0–5 are kept
		// and a stored "6" becomes "0".
		if (libro >= numLibro) {
			edit.putString("pref_accion_libro", "0");
			fix = true;
		}

		if (producto >= numProd) {
			edit.putString("pref_accion_producto", "0");
			fix = true;
		}

		if (fix) {
			edit.commit();
		}
	}

	public static boolean isSearchAddress(String busq) {
		return (busq != null && busq.length() > 9) && busq.contains("%s");
	}

	@SuppressLint("DefaultLocale") 
	public static boolean isDeviceSupported() {
		// SDK levels below 8 are rejected outright; otherwise the device model decides.
		boolean ret = true;

		// miramos la version
		if (Build.VERSION.SDK_INT < 8) {
			ret = false;
		} else {
			// miramos el modelo
			final String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase(Locale.US);
			// modelos no soportados
			ret = !(model.contains("GT-S6102") || model.contains("GT-S5360") || model.contains("GT-S5660") || 
					model.contains("YP-G1") || model.contains("YP-G70") || model.contains("GT-S5830") || 
					model.contains("GT-S5300")) && 
					!(model.startsWith("ST25") || model.startsWith("ST27") && Util.isHoneycombOrLater()) &&
					!model.startsWith("MT27") &&
					!model.startsWith("LT22");
		}

		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The shared library handler gets the key first; the default runs only if it returns
		// false.
		return QrdLib.handleKeyDown(this, keyCode, event) ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Util.notifyContext(this);
		
		// Nothing is prepared or written if no preference changed while the screen was visible.
		if (settingsChanged) {
			// uploadamos el bigdata
			BigDataSend.prepareBigData(Preferencias.this);

			// generamos el fichero de settings
			try {
				new SyncUtil(Preferencias.this).createSettingsFile();
			} catch (Exception e) {
				// A failure to write the settings file is only logged and does not stop the
				// activity.
				Util.log("Preferencias", "Can't generate Settings file");
			}
		}		
	}

	@Override
	protected void onStart() {
		super.onStart();
		Util.notifyContext(this);
		// Each start begins a fresh tracking period, so only edits made while visible trigger
		// onStop's work.
		settingsChanged = false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Every branch ends in return false. Launch failures in most branches are caught and
		// ignored.
		final String key = preference.getKey();

		// miramos si se quiere compartir el app
		if ("pref_compartir".equals(key)) {
			final Intent sender = new Intent(Intent.ACTION_SEND);
			// Text, subject and chooser title come from string resources; the recipient list is
			// empty.
			sender.putExtra(Intent.EXTRA_EMAIL, new String[] {});
			sender.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
			sender.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
			sender.setType("text/plain");
			startActivity(Intent.createChooser(sender, getString(R.string.share_chooser)));
		} else if ("pref_calificar".equals(key)) {
			try {
				// First tries the store app URI, then the same details page over http, and finally
				// shows a toast if neither can be opened.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ QrDroidApplication.getBasePackage())));
			} catch (Exception e2) {
				// not market
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id="+ QrDroidApplication.getBasePackage())));
				} catch (Exception e3) {
					Util.showToast(this, R.string.market_error, Toast.LENGTH_LONG);
				}
			}
		} else if ("pref_custom_csv".equals(key)) {
			try {
				startActivity(QrdLib.createIntentForClass(this, CustomCsv.class));
			} catch (Exception e) {}
		} else if ("pref_acerca".equals(key)) {
			try {
				startActivity(QrdLib.createIntentForClass(this, About.class));
			} catch (Exception e) {}
		} else if ("pref_twitter".equals(key)) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/example_app")));
			} catch (Exception e) {}
		} else if ("pref_facebook".equals(key)) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/example_app")));
			} catch (Exception e) {}
		} else if ("pref_advanced".equals(key)) {
			try {
				// Opens a second instance of this screen in advanced mode.
				Intent i = QrdLib.createIntentForClass(this, Preferencias.class);
				i.putExtra("la.droid.qr.pref.ADVANCED", true);
				startActivity(i);
			} catch (Exception e) {}
		} else if ("pref_sync_export".equals(key)) {
			// Export flags are stored as four "1"/"0" values joined by "|", with "1|0|1|1" as the
			// default. The code reads exactly four, and export_codes is taken in the same order.
			String exportItems = sharedPrefs.getString("pref_last_items_export", "1|0|1|1");
			final String[] defaultItems = exportItems.split("\\|");
			final boolean items[] = new boolean[] { "1".equals(defaultItems[0]), "1".equals(defaultItems[1]), "1".equals(defaultItems[2]), "1".equals(defaultItems[3])};  
			final CharSequence[] codes = getResources().getStringArray(R.array.export_codes);
			final List<CharSequence> defaultItems2 = new ArrayList<CharSequence>();
			// Initial export list holds the codes whose stored flags are checked.
			for (int i = 0; i < items.length; i++) {
				// The initial export list holds the codes whose stored flags are checked.
				if (items[i]) defaultItems2.add(codes[i]);
			}
			dialog = Util.createAlertBuilder(this).setTitle(R.string.export_title)
				.setMultiChoiceItems(R.array.export_items, items, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Keeps defaultItems2 in step with the checkboxes, so accept exports
						// exactly the checked codes.
						if (isChecked) {
							// If the user checked the item, add it to the selected items
							defaultItems2.add(codes[which]);
						} else if (defaultItems2.contains(codes[which])) {
							// Else, if the item is already in the array, remove it 
							defaultItems2.remove(codes[which]);
						}
					}
				})
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The flags are saved before exporting, so the next dialog opens with
							// this choice even if export fails.
							sharedPrefs.edit().putString("pref_last_items_export", (items[0] ? "1" : "0") + "|" + (items[1] ? "1" : "0") + "|" + (items[2] ? "1" : "0") + "|" + (items[3] ? "1" : "0")).commit();
							// The toast and tracking run only when export reports success;
							// exceptions are swallowed.
							if (new SyncUtil(Preferencias.this).export(defaultItems2)) {
								Util.showToast(Preferencias.this, R.string.export_done, Toast.LENGTH_LONG);
								Util.trackScreen("Backup export data");
							}
						} catch (Exception e) {
							// no se ha podido exportar
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();				
        
		} else if ("pref_sync_import".equals(key)) {
			// listamos los ficheros del directorio de backups
			String[] files = backupDir.list();
			// list() can return null, for example when the directory is missing; that is treated
			// as an empty directory.
			if (files == null) {
				files = new String[0];
			}
			ArrayList<CharSequence> bFiles = new ArrayList<CharSequence>();
			for (String s : files) {
				if (s.startsWith(backupPrefix) && s.endsWith(backupExtension)) {
					// Inserting at index 0 shows matches in the reverse of the order list()
					// returned.
					bFiles.add(0, s);
				}
			}

			// With no matching files a toast is shown instead of an empty dialog.
			if (bFiles.isEmpty()) {
				Util.showToast(this, R.string.no_backups, Toast.LENGTH_LONG);
			} else {
				final CharSequence[] files2 = bFiles.toArray(new CharSequence[bFiles.size()]);
				AlertDialog.Builder builder = Util.createAlertBuilder(this);
				builder.setTitle(R.string.import_title);
				builder.setItems(files2, new DialogInterface.OnClickListener() {
					/**
					 * Cuando se selecciona uno, lo realiza la restauracion
					 */
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The chosen name is resolved against backupDir and restored by
							// SyncUtil; failures are ignored.
							new SyncUtil(Preferencias.this).importBackup(new File(backupDir, files2[which].toString()));
							Util.trackScreen("Backup import data");
						} catch (Exception e) {
							// no se ha podido importar
						}
					}
				});

				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// miramos si se debe orientar la vista
		Util.notifyResume(this);
		// escuchamos cambios en las preferencias
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Util.log("Preferencias", "onSharedPreferenceChanged: " + key);
		// The flash help appears unless the user ticked its "don't show again" box; errors while
		// showing it are ignored.
		if ("pref_mostrar_flash".equals(key) && !mainPrefs.getBoolean(noFlashHelpKey, false)) {
			try { showFlashDialog(); } catch (Exception e) {}
		} else if ("pref_espejo".equals(key) && !"2".equals(sharedPreferences.getString("pref_espejo", "2"))) {
			showMirrorDialog();
		} else if ("pref_zoom_enabled".equals(key) && sharedPreferences.getBoolean("pref_zoom_enabled", false)) {
			showZoomDialog();
		} else if ("pref_stores_country".equals(key)) {
			// true clears the store selection, because the stored values are positions in the old
			// country's list.
			updateStoreList(true);
		} else if ("pref_sync_items".equals(key) || "pref_wear_actions".equals(key)) {
			// Their readers (sync, watch) take one switch per item: key plus the item's code
			List<String> chosen = java.util.Arrays.asList(ListPreferenceMultiSelect.splitValues(sharedPreferences.getString(key, "")));
			// Each entry value gets its own boolean under key plus code. For example, with values
			// A, B, C and a chosen "B,C", "pref_wear_actionsA" becomes false and B and C become
			// true. Committing fires this listener again for those keys, and they only set
			// settingsChanged.
			SharedPreferences.Editor edit = sharedPreferences.edit();
			for (CharSequence code : ((ListPreference) findPreference(key)).getEntryValues()) {
				edit.putBoolean(key + code, chosen.contains(code.toString()));
			}
			edit.commit();
		}
		// Reached for every key, including ones with no special handling.
		settingsChanged = true;
	}

	/**
	 * Actualiza la lista de tiendas del usuario
	 */
	private void updateStoreList(boolean clear) {
		// The country store code selects the first catalog entry with the same code; if nothing
		// matches or the code is null, the list stays empty.
		String language = StoreCatalog.getCountryCodeStore(this, null);
		List<StoreLink> storeCol = new ArrayList<StoreLink>(0);
		if (language != null) {
			for (CountryStores curEntry : StoreCatalog.STORES) {
				if (language.equals(curEntry.getCountryCode())) {
					storeCol = curEntry.getLinks();
					break;
				}
			}
		}

		// The list is enabled only with more than 5 stores. With exactly 5 or fewer it is disabled
		// and shows the not-available summary.
		if (storeCol.size() > 5) {
			storesMulti.setEnabled(true);
			storesMulti.setSummary(getString(R.string.stores_summary, 5));

			CharSequence[] tiendaResource = new CharSequence[storeCol.size()];
			CharSequence[] tiendaValores = new CharSequence[storeCol.size()];
			
			int index = 0;
			for (StoreLink store : storeCol) {
				tiendaResource[index] = getString(store.getNameResId());
				// Values are positions "0" to n−1 rather than store identifiers, so a saved
				// selection is only meaningful for the same list.
				tiendaValores[index] = String.valueOf(index);
				index++;
			}
			
			if (clear) {
				storesMulti.setValue("");
			}
			storesMulti.setEntries(tiendaResource);
			storesMulti.setEntryValues(tiendaValores);
		} else {
			storesMulti.setEnabled(false);
			storesMulti.setSummary(R.string.stores_not_available);
		}
	}

	private void showMirrorDialog() {
		// A message dialog whose OK button just closes it.
		AlertDialog.Builder builder = Util.createAlertBuilder(this);
		builder.setTitle(getString(R.string.mirror_title));
		builder.setMessage(R.string.mirror_message);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Do nothing but close the dialog
			}
		});
		builder.show();
	}

	private void showZoomDialog() {
		// Same pattern as the mirror dialog, with the zoom title and text.
		final AlertDialog.Builder builder = Util.createAlertBuilder(this);
		builder.setTitle(getString(R.string.zoom_title));
		builder.setMessage(R.string.zoom_message);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Do nothing but close the dialog
			}
		});
		builder.show();
	}

	private void showFlashDialog() {
		final AlertDialog.Builder builder = Util.createAlertBuilder(this);
		builder.setTitle(getString(R.string.flash_title));
		final LayoutInflater inflater = getLayoutInflater();
		// A custom layout adds a "don't show again" checkbox to the help text.
		final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_flash_help, null);
		((TextView) layout.findViewById(R.id.help_text)).setText(getString(R.string.flash_message));
		builder.setView(layout);
		((CheckBox) layout.findViewById(R.id.dont_show_again)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// Ticking the box stores the opt-out at once; unticking it later does not undo it.
				if (isChecked) {
					// introducimos el valor
					mainPrefs.edit().putBoolean(noFlashHelpKey, true).commit();
				}
			}
		});

		// The close button does nothing more than dismiss the dialog.
		builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the screen handling after rotation or other configuration changes.
		Util.notifyResume(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the screen closes, the main activity is started again when the caller asked for
		// it, passing the scan flag. Launch errors are ignored.
		if (returnToCaller) {
			try {
				Intent intent = QrdLib.createIntentForClass(this, QrDroidActivity.class);
				intent.putExtra(ZXingScan.PARAM_SCAN, returnWithScan);
				startActivity(intent);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int responseCode, final Intent data) {
		// The sign-in helper sees the result first. If it consumes it and the result is not OK,
		// the sync items are disabled; otherwise the default handling runs.
		if (syncAuthHelper != null && syncAuthHelper.onActivityResult(requestCode, responseCode, data)) {
			//disable sync if no success
			if (responseCode != Activity.RESULT_OK) {
				syncItems.setEnabled(false);
			}
		} else {
			super.onActivityResult(requestCode, responseCode, data);
		}
	}

}

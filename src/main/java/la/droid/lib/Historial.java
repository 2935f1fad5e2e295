/*
 * Activity that shows the scan history as a list and lets the user search it, sort it, select
 * entries and export them as CSV. It also opens a scanned string in the editor screen that matches
 * its parsed type. onCreate builds the views, the two-page pager and a popup menu that is reused
 * for every entry. onStart calls refresh, which starts a HistoryLoadTask, and showResults sorts
 * the loaded entries, groups them into sections and installs the list adapter. Static fields
 * (sInstance, historyList, currentList, the icons and the sort criteria in HistoryEntry) carry
 * state between instances and calls. Sorting and CSV options are read back from preferences on
 * each onResume.
 */
package la.droid.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuPopupHelper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import la.droid.lib.history.HistoryEntry;
import la.droid.lib.comun.AppUtil;
import la.droid.lib.comun.LocalSync;
import la.droid.lib.comun.SyncUtil;
import la.droid.lib.zxing.result.EmailResultHolder;
import la.droid.lib.zxing.result.GeoResultHolder;
import la.droid.lib.zxing.result.ParsedResultHolder;
import la.droid.lib.zxing.result.QrResultParser;
import la.droid.lib.zxing.result.SmsResultHolder;
import la.droid.lib.zxing.result.UriResultHolder;
import la.droid.lib.zxing.result.WifiResultHolder;

public class Historial extends QrDroidLista {
	/**
	 * Set in onResume and cleared in onDestroy only while it still points to this instance, so an
	 * older instance being destroyed cannot wipe a newer one's reference; reload() goes through
	 * it.
	 */
	public static Historial sInstance;

	/**
	 * Static icons are replaced by every onCreate, so all instances share the drawables loaded
	 * most recently.
	 */
	static Drawable scanIcon;
	static Drawable csvIcon;
	static Drawable mailIcon;
	static Drawable shareIcon;
	static Drawable deleteIcon;
	static Drawable emptyIcon;

	/**
	 * Committed false by loadHistory when a reload is forced, and true by showResults once an
	 * unfiltered list has loaded.
	 */
	public final static String prefHistoryValid = QrdLib.getPrefix() + ".pref_history_valid";
	public static final String sortCriteriaKey = QrdLib.getPrefix() + ".sort.criteria";
	public static final String sortInverseKey = QrdLib.getPrefix() + ".sort.inverse";
	public static final String syncAlertShownKey = QrdLib.getPrefix() + ".sync_alert_shown";

	/**
	 * historyList holds only the unfiltered list, while currentList holds whatever is on screen,
	 * which may be search results; both can refer to the same list object.
	 */
	public static List<HistoryEntry> historyList = null;
	static List<HistoryEntry> currentList = null;

	private static boolean returnedFromSearch = false;
	private TextView countView;
	/**
	 * Maps a row key to a section label; showResults explains how the keys are computed.
	 */
	SparseArray<String> sectionLabels;
	/**
	 * Stays empty unless the activity was started with ACTION_SEARCH; a non-empty value changes
	 * how empty results and resumes are handled.
	 */
	String query = "";
	SharedPreferences prefs = null;
	public LayoutInflater inflater;
	private RelativeLayout emptyLayout;
	private ProgressDialog progressDialog; 
	private MenuBuilder optionsMenu;
	

	ViewPager pager;
	HistoryPagerAdapter pagerAdapter;

	private AlertDialog dialog = null;

	/**
	 * CSV options keep these defaults until loadCsvSettings overwrites them from preferences on
	 * each resume.
	 */
	private String separator = ",";
	private boolean includeHeader;
	private boolean quoteFields;
	private boolean escapeNewlines;
	private List<CustomCsv.CsvItem> csvItems;
	/**
	 * Rebuilt from the selected flags in currentList by toggleSelection, and replaced with an
	 * empty list by resetSelection.
	 */
	List<HistoryEntry> selectedItems = new ArrayList<HistoryEntry>();

	/**
	 * When set, it gets the first chance to handle activity results in onActivityResult.
	 */
	LocalSync activityResultHandler = null;
	/**
	 * Filled lazily the first time the sort dialog opens.
	 */
	private String[] sortOptions;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the value is already false while the base class's onCreate
		// runs.
		runStartupChecks = false;

		super.onCreate(savedInstanceState);

		AppUtil.trackScreen("History");

		setContentView(LayoutIds.history);

		inflater = LayoutInflater.from(this);

		QrdLib.initActivity(this);
		QrdLib.currentScreen = 2;

		prefs = getSharedPreferences(QrdLib.prefsName, Context.MODE_PRIVATE);

		countView = (TextView) findViewById(ViewIds.itemCount);
		emptyLayout = (RelativeLayout) findViewById(ViewIds.historyRoot);

		pager = (ViewPager) findViewById(ViewIds.pager);
		// A negative margin of 82dp makes neighbouring pager pages overlap by that amount.
		pager.setPageMargin(AppUtil.dpToPx(-82, this));
		pagerAdapter = new HistoryPagerAdapter(this);
		pager.setAdapter(pagerAdapter);

		scanIcon = getResources().getDrawable(DrawableIds.scanIcon);
		csvIcon = getResources().getDrawable(DrawableIds.csvIcon);
		mailIcon = getResources().getDrawable(DrawableIds.mailIcon);
		shareIcon = getResources().getDrawable(DrawableIds.shareIcon);
		deleteIcon = getResources().getDrawable(DrawableIds.deleteIcon);
		emptyIcon = getResources().getDrawable(DrawableIds.emptyIcon);

		// procesa intent de búsqueda
		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			// Percent signs are stripped, so a query of 50%off becomes 50off; the header and the
			// title then show it in single quotes, as in 'abc'.
			query = query.replace("%", "");
			if ("0".equals(getString(StringIds.headerMode))) {
				((TextView) findViewById(ViewIds.headerTitle)).setText("'" + query
						+ "'");
				setTitle("'" + query + "'");
			} else {
				((TextView) findViewById(ViewIds.headerTitle)).setText("'" + query
						+ "'");
				setTitle("'" + query + "'");
			}
		} else {
			((TextView) findViewById(ViewIds.headerTitle)).setText(StringIds.history);

			setTitle(StringIds.history);
		}

		pager.setOnPageChangeListener(new HistoryPageListener(this));

		// Built once here; showItemMenu refers to its items by position 0 to 9, so the order of
		// items in the menu resource must match those indexes.
		optionsMenu = new MenuBuilder(this);
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(MenuIds.historyItem, optionsMenu);

		// On the first creation the sync dialog is offered only when sync is off, and the flag is
		// committed either way, so the dialog appears at most once. A LocalSync is started only on
		// later creations with sync on, never on the first one.
		if(!prefs.getBoolean(syncAlertShownKey, false)) {
			if(!new SyncUtil(this).isSyncEnabled(null)) {
				// alerta de sincronización local
	    		AppUtil.createDialogBuilder(this).setTitle(StringIds.syncTitle)
				.setMessage(getString(StringIds.syncMessage) + "\n" + 
						getString(StringIds.syncQuestion, getString(StringIds.syncTitle)))
				.setOnCancelListener(null)
				.setPositiveButton(StringIds.syncAccept, new SyncAlertAcceptListener(this))
				.setNegativeButton(StringIds.syncDecline, new SyncAlertDeclineListener(this))
				.show();
			}
			prefs.edit().putBoolean(syncAlertShownKey, true).commit();
		} else if(new SyncUtil(this).isSyncEnabled(null)) {
			new LocalSync(this, true);
		}
	}

	/**
	 * Recarga el histórico de la instancia activa
	 */
	public static void reload() {
		 // Does nothing when no instance is resumed; exceptions from the forced load are
		 // swallowed.
		 if(sInstance != null) {
			 try {
				 sInstance.loadHistory(true);
			 } catch (Exception e) {
			 }
		 }
	}

	/**
	 * Muestra el diálogo para introducir el nombre del fichero 
	 */
	final void showNameDialog() {
		// The title combines the count with the singular or plural word, e.g. 1 with record or 3
		// with records; the format spinner is hidden, and accepting hands the typed name to
		// SelectionNameAcceptListener.
		final int count = selectedItems.size();
		
		AlertDialog.Builder builder = AppUtil.createDialogBuilder(this);
		builder.setTitle(getString(StringIds.selectedItemsTitle, count, getString(count == 1? StringIds.record : StringIds.records)));
	    LinearLayout content = (LinearLayout) getLayoutInflater().inflate(LayoutIds.fileNameDialog,
		    		null);
		final EditText editTxt = (EditText) content.findViewById(ViewIds.fileName);
		editTxt.setText("");
		content.findViewById(ViewIds.fileNameButton).setOnClickListener(
				new SelectionNameButtonListener(this, editTxt));
		content.findViewById(ViewIds.fileFormat).setVisibility(View.GONE);
		builder.setView(content);
		builder.setPositiveButton(getString(StringIds.accept),
			    new SelectionNameAcceptListener(this, editTxt));
	    	builder.setNegativeButton(getString(StringIds.cancel), null);
		builder.show();
	}

	/**
	 * Opens a new Historial instance with the query as a search intent; an empty query starts
	 * nothing.
	 */
	private void startSearch(String query) {
		// lanza búsqueda si el texto no está vacío
	    if (query.toString().length() > 0) {
		    Intent viewIntent = QrdLib.createIntent(this, Historial.class);
		    viewIntent.setAction(Intent.ACTION_SEARCH);
		    viewIntent.putExtra(SearchManager.QUERY, query);
		    startActivity(viewIntent);
	    }
    }

	

	private void showItemMenu( View view) {

		// The tapped view's tag must be a HistoryItemHolder, or this cast throws.
		final HistoryItemHolder selectedItem = (HistoryItemHolder) view.getTag();
		
		
		
		// Because optionsMenu is shared, every item's title, visibility and listener is set again
		// on each call; otherwise the previous entry's state would carry over. Listeners are
		// replaced so they capture the entry that was tapped.
		MenuItem selMenuItem = optionsMenu.getItem( 0);
		
		if (selectedItem.entry.marked) 
			{
			selMenuItem.setTitle( StringIds.unmark);
			} 
		else
			{
			selMenuItem.setTitle( StringIds.mark);
			}
		
		selMenuItem.setOnMenuItemClickListener(new ItemMarkListener(this, selectedItem));
		
		selMenuItem = optionsMenu.getItem( 1);
		selMenuItem.setVisible(true);
		selMenuItem.setOnMenuItemClickListener(new ItemOpenListener(this, selectedItem));
		
		// las opciones 2 y 6 solo aplican a códigos QR y Data Matrix
		selMenuItem = optionsMenu.getItem( 2);
		MenuItem selMenuItem2 = optionsMenu.getItem( 6);
		// QR is matched with contains on the format text, whereas Data Matrix must match exactly;
		// for any other format items 2 and 6 are both hidden and disabled.
		if(selectedItem.entry.format.toString().contains(BarcodeFormat.QR_CODE.toString()) || selectedItem.entry.format.equals(BarcodeFormat.DATA_MATRIX.toString())) 
		{
		selMenuItem.setVisible(true);
		selMenuItem.setEnabled(true);
		selMenuItem.setOnMenuItemClickListener(new ItemCodeListener(this, selectedItem));
		selMenuItem2.setVisible(true);
		selMenuItem2.setEnabled(true);
		selMenuItem2.setOnMenuItemClickListener(new ItemCodeShareListener(this, selectedItem));
		} else 
		{
		selMenuItem.setVisible(false);
		selMenuItem2.setVisible(false);
		selMenuItem.setEnabled(false);
		selMenuItem2.setEnabled(false);
		}
		
		selMenuItem = optionsMenu.getItem( 3);
		selMenuItem.setOnMenuItemClickListener(new ItemShareListener(this, selectedItem));
		
		selMenuItem = optionsMenu.getItem( 4);
		selMenuItem.setOnMenuItemClickListener(new ItemCopyListener(this, selectedItem));
		
		selMenuItem = optionsMenu.getItem( 5);
		selMenuItem.setOnMenuItemClickListener(new ItemEditListener(this, selectedItem));
		
		selMenuItem = optionsMenu.getItem( 7);
		// Item 7 is hidden for every entry.
		selMenuItem.setVisible(false);
		
		selMenuItem = optionsMenu.getItem( 8);
		selMenuItem.setOnMenuItemClickListener(new ItemSearchListener(this, selectedItem));
		
		selMenuItem = optionsMenu.getItem( 9);
		selMenuItem.setOnMenuItemClickListener(new ItemDeleteListener(this, selectedItem));
		
		// The popup is anchored to the tapped row's view.
		MenuPopupHelper helper = new MenuPopupHelper(this, optionsMenu, view);
		helper.show();
	}

	/**
	 * Muestra el resultado de la carga del histórico
	 * 
	 * @param result
	 *            Entradas cargadas
	 */
	@SuppressWarnings("deprecation")
	public void showResults(List<HistoryEntry> result) {
		try {
			// Any exception from dismissing, including the case where no dialog exists, is ignored
			// so the results still show.
			progressDialog.dismiss();
		} catch (Exception e) {
		}

		ListView listView = getListView();

		// muestra el estado vacío si no hay resultados
		if (result == null || result.size() == 0) {
			AppUtil.logDebug("Historial", "Result is " + (result == null ? "null" : "empty"));
			showEmptyState();
		} else {
			setLoading(false);

			currentList = result;
			// Only unfiltered results replace the stored full list and mark it valid, so search
			// results never overwrite historyList.
			if (query == null || query.trim().length() == 0) {
				historyList = result;
				prefs.edit().putBoolean(prefHistoryValid, true).commit();
			}

			// Sorts in place using HistoryEntry's natural order; because currentList and result
			// are the same object, historyList gets sorted as well when it was just assigned.
			Collections.sort(currentList);

			// obtiene las secciones del listado
			sectionLabels = new SparseArray<String>();
			int i = 0;
			for (HistoryEntry item : currentList) {
				String section;
				// Criterion 1 groups by favourite, 0 by date section, 2 by first letter, and any
				// other criterion by type, with private entries in their own group.
				if(HistoryEntry.sortCriteria == 1) {
					section = getString(item.favorite.booleanValue()? StringIds.favorites : StringIds.others);
				} else if(HistoryEntry.sortCriteria == 0) {
					section = item.getDateSection();
				} else if(HistoryEntry.sortCriteria == 2) {
					// Takes the first character of the text, and an entry with empty text gets an
					// empty section; criterion 2 is the text sort.
					section = item.text.length() > 0 ? item.text.substring(0, 1).toUpperCase() : "";
				} else if(item.isPrivate) { // privado
					section = getString(StringIds.privateEntries);
				} else {
					section = getString(item.type.getNameRes());
				}

				// A label already present, even one from a non-adjacent entry, is not added again;
				// the check is a linear scan over the values.
				boolean exists = false;
				for (int j = 0; j < sectionLabels.size(); j++) {
					if (section.equals(sectionLabels.valueAt(j))) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					// The key is the entry index plus the number of sections found so far, which
					// is the row a label would take if one header row came before each section's
					// first entry. Example with sections A, A, B: A gets key 0 and B gets key 1 +
					// 2 = 3.
					sectionLabels.put(sectionLabels.size() + i, section);
				}
				i++;
			}

			// muestra los resultados
			int count = currentList.size();
			// For example, 1 gives 1 followed by the singular word, and 5 gives 5 followed by the
			// plural word.
			String countStr =  count == 1? count + " " + getString(StringIds.record) : count + " " + getString(StringIds.records);
			countView.setText(countStr);
			// A new adapter and new listeners are attached for every result set, so they always
			// read the current list.
			setListAdapter(new HistoryListAdapter(this));
			listView.setOnItemLongClickListener(new HistoryLongClickListener(this));
			listView.setOnItemClickListener(new HistoryClickListener(this));
			listView.setFastScrollEnabled(true);
		}

		emptyLayout.invalidate();
	}

	final void resetSelection() {
		// Clears the selection, returns the pager to the list page and forces a reload, which also
		// marks the stored history invalid.
		selectedItems = new ArrayList<HistoryEntry>();
		HistoryPagerAdapter adapter = (HistoryPagerAdapter) pager.getAdapter();
		adapter.setSelectionMode(false);
		pager.setCurrentItem(0);
		loadHistory(true);
	}
	
	/**
	 * Flips the entry's flag and repaints the row with the colour that matches its new state.
	 */
	private void toggleSelection(View view) {
		// selecciona el elemento
		HistoryItemHolder holder = (HistoryItemHolder) view.getTag();
		holder.entry.selected = !holder.entry.selected;
		view.setBackgroundColor(getResources().getColor(holder.entry.getColorRes()));

		// actualiza el listado de seleccionados para mostrar/ocultar la botonera inferior
		selectedItems = new ArrayList<HistoryEntry>();
		// Scans all of currentList, so selectedItems follows list order rather than tap order.
		for (int j = 0; j < currentList.size(); j++) {
			if (currentList.get(j).selected) {
				selectedItems.add(currentList.get(j));
			}
		}

		HistoryPagerAdapter adapter = (HistoryPagerAdapter) pager.getAdapter();
		// Any selection moves the pager to page 1, the multi-action page; clearing the last
		// selection moves it back to page 0.
		if (selectedItems.size() > 0) {
			adapter.setSelectionMode(true);
			adapter.refreshSelection();
			pager.setCurrentItem(1);
		} else {
			adapter.setSelectionMode(false);
			pager.setCurrentItem(0);
		}
	}

	/**
	 * Muestra el estado cuando no hay resultados
	 */
	public void showEmptyState() {
		// si no hay datos y no se ha pasado un filtro, muestra los mensajes de vacío
		if (query == null || query.length() == 0) {
			// setLoading(true) hides the list and shows the empty container, which is then filled
			// with the no-history message.
			setLoading(true);
			((ImageView) findViewById(ViewIds.emptyImage))
					.setImageResource(DrawableIds.emptyHistory);
			((TextView) findViewById(ViewIds.emptyTitle)).setText(StringIds.history);
			((TextView) findViewById(ViewIds.emptyMessage)).setText(Html
					.fromHtml(getString(StringIds.emptyHistory)));
			((TextView) findViewById(ViewIds.emptyAction))
					.setVisibility(View.GONE);
		} else {
			// A search with no matches shows a toast and closes this search instance.
			AppUtil.showToast(this, StringIds.noResults, Toast.LENGTH_LONG);
			finish();
		}
	}
	
	/**
	 * true hides the list container and the list and shows the empty container; false does the
	 * reverse.
	 */
	private void setLoading(boolean show) {
		findViewById(ViewIds.listContainer).setVisibility(show?View.GONE:View.VISIBLE);
		findViewById(ViewIds.emptyContainer).setVisibility(show?View.VISIBLE:View.GONE);
		getListView().setVisibility(show?View.GONE:View.VISIBLE);
	}
	
	/**
	 * Carga o recupera el listado de histórico
	 * 
	 * @param reload
	 *            Si es true, marca el histórico en memoria como no válido y
	 *            lanza la carga aunque ya haya una en curso
	 */
	
	@SuppressLint("NewApi") 
	private void loadHistory(boolean reload) {
		// Without a forced reload, a call made while the progress dialog is showing is ignored; a
		// forced reload always goes on.
		if (!reload && progressDialog != null && progressDialog.isShowing()) {
			return;
		}
		
		if ( reload )
		{
			// commit writes synchronously, so the invalid flag is stored before the load task
			// starts.
			prefs.edit().putBoolean(prefHistoryValid, false).commit();
		}
		
		try {
			new HistoryLoadTask(this).execute((Void) null);
		} catch (Exception e) {
			// If the task cannot be started, the dialog is dismissed if possible and the error is
			// dropped.
			try {
				progressDialog.dismiss();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Recarga el listado de histórico
	 */
	final void refresh() {
		loadHistory(false);
	}
	
	/**
	 * Maneja la pulsación del botón de atrás
	 */
	@Override
	public void onBackPressed() {
		// si estamos en la pestaña de acciones múltiples, volvemos a la lista
		if(pager.getCurrentItem() == 1) {
			// Going back from the action page keeps the current selection.
			pager.setCurrentItem(0);
		} else {
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The session is ended here and started again in onStart, so the two calls come in pairs
		// with the activity's visibility.
		AppUtil.endSession((Context) this);

		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		AppUtil.startSession((Context) this);

		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		TextView historyInfo = (TextView) findViewById(ViewIds.historyDisabled);
		// The banner appears only when both history preferences are false; a missing preference
		// defaults to true and counts as enabled.
		if(!appPrefs.getBoolean("pref_historia_in", true) 
				&& !appPrefs.getBoolean("pref_historia_out", true)) {
			historyInfo.setText(Html.fromHtml(getString(StringIds.historyDisabled)));
			historyInfo.setVisibility(View.VISIBLE);
			historyInfo.setOnClickListener(new HistoryDisabledListener(this));
		} else {
			historyInfo.setVisibility(View.GONE);
		}

		// Reloads on every start without forcing, so a load that is already showing its dialog is
		// not started twice.
		refresh();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No action-bar menu is shown; entry actions come from the popup built in onCreate.
		return false;
	}

	final void showSortDialog() {
		if(sortOptions == null) {
			sortOptions = new String[] {
					getString(StringIds.sortDate),
					getString(StringIds.sortText),
					getString(StringIds.sortType),
					getString(StringIds.sortFavorite) };
		}
		
		int selection;
		// The dialog lists date, text, type and favourite, which are criteria 0, 2, 3 and 1, so
		// criterion 3 selects row 2. An unknown criterion gives -1, and no row is checked.
		switch (HistoryEntry.sortCriteria) {
		case 0:
			selection = 0;
			break;
		case 2:
			selection = 1;
			break;
		case 3:
			selection = 2;
			break;
		case 1:
			selection = 3;
			break;
		default:
			selection = -1;
			break;
		}
		
		android.app.AlertDialog.Builder builder = AppUtil.createDialogBuilder(this);
		builder.setSingleChoiceItems(sortOptions, selection, new SortChoiceListener(this));
		builder.setTitle(StringIds.sort);
		builder.setPositiveButton(getString(StringIds.sort), new SortAcceptListener(this));
		builder.setNegativeButton(getString(StringIds.sortReverse), new SortReverseListener(this));
		
		AlertDialog sortDialog = builder.create();
	    sortDialog.show();
	}
	
	final void openCustomCsv() {
		startActivity(QrdLib.createIntent(this, CustomCsv.class));
	}
	
	private void shareSelected(List<HistoryEntry> items) {
		shareCsv(items, false);
	}

	
	private void shareCsv(List<HistoryEntry> items, boolean deletePrevious) {
		// With a null file name, buildCsv writes a randomly named file in the temporary folder; a
		// null path means nothing was written, and a toast is shown.
		String csv = buildCsv(items, null);
		if(csv == null) {
			AppUtil.showToast(getApplicationContext(), getString(StringIds.storageUnavailable), Toast.LENGTH_LONG);
		} else {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[0]);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(StringIds.csvMailText));
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(StringIds.appName) + " - " +
					getString(StringIds.history));
			
			Uri uri = Uri.parse("file://" + csv);
			emailIntent.setType("text/csv");
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			
			int numItems = items.size();
			
			// deletePrevious only picks the chooser title: with true it shows the item count,
			// otherwise the plain share title.
			Intent chooserIntent = Intent.createChooser(emailIntent, 
					deletePrevious? 
				    		getString(StringIds.shareSelectedTitle, numItems, getString(numItems == 1? StringIds.record : StringIds.records)) :
				    		getString(StringIds.shareCsv));
			Intent configIntent = QrdLib.createIntent(this, CustomCsv.class);
			// An extra chooser entry opens the CSV customisation screen beside the share targets.
			LabeledIntent extra = new LabeledIntent(configIntent,
				     QrdLibApplication.getAppPackage(), StringIds.customizeCsv, DrawableIds.customCsvIcon);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new LabeledIntent[] { extra });
			startActivity(chooserIntent);
		}
	}

	final void saveSelected(List<HistoryEntry> items) {
		saveCsv(items, false);
	}
	
	final void saveCsv(List<HistoryEntry> items, boolean deletePrevious) {
		// Any storage state other than 2 stops here with a toast.
		if(2 != QrdLib.getStorageState()) {
			AppUtil.showToast(getApplicationContext(), getString(StringIds.storageUnavailable), Toast.LENGTH_LONG);
			return;
		}
		
		AlertDialog.Builder builder = AppUtil.createDialogBuilder(this);
		int numItems = items.size();
		builder.setTitle(deletePrevious? 
	    		getString(StringIds.saveSelectedTitle, numItems, getString(numItems == 1? StringIds.record : StringIds.records)) :
	    		getString(StringIds.saveCsv));
	    
	    LinearLayout content = (LinearLayout) getLayoutInflater().inflate(LayoutIds.fileNameDialog,
	    		null);
		final EditText editTxt = (EditText) content.findViewById(ViewIds.fileName);
		// The default name is the app name, an underscore and the formatted date, with every space
		// turned into an underscore.
		editTxt.setText((getString(StringIds.appName) + "_" + HistoryEntry.dateFormat.format(new Date())).replace(" ", "_"));
		content.findViewById(ViewIds.fileNameButton).setOnClickListener(new CsvNameButtonListener(this, editTxt));
		Spinner spinner = (Spinner) content.findViewById(ViewIds.fileFormat);
		spinner.setVisibility(View.GONE);
		
		builder.setView(content);
		builder.setPositiveButton(getString(StringIds.accept),
			    new SaveCsvListener(this, editTxt, items));
	    builder.setNegativeButton(getString(StringIds.customizeCsv),
			    new CustomizeCsvListener(this));
		builder.show();
	}
	
	private String escapeCsvField(String field) {
		// Quoting is decided before newlines are escaped. A field is quoted when quoting is on or
		// when it contains the separator, a newline or a double quote, and inner quotes are
		// doubled: with quoting off and a comma separator, a"b becomes "a""b".
		String quote = quoteFields || field.contains(separator)
				|| field.contains("\n") || field.contains("\"") ? "\"" : "";
		if(escapeNewlines) {
			// CRLF is replaced first, so it becomes one literal \n instead of a stray carriage
			// return followed by \n; a null field throws before it gets here.
			field = field.replace("\r\n", "\\n").replace("\n", "\\n");
		}
		return quote + field.replace("\"", "\"\"") + quote;
	}
	
	private String buildCsv(List<HistoryEntry> list, String fileName) {
		StringBuilder csv = new StringBuilder();
		
		// Every name is followed by the separator, so each line ends with one; e.g. columns Type
		// and Text give Type,Text, followed by CRLF.
		if (includeHeader) {
			for(CustomCsv.CsvItem item : csvItems) {
				csv.append(escapeCsvField(item.getName())).append(separator);
			}
			csv.append("\r\n");
		}
		
		for(HistoryEntry item : list) {
			try {
				StringBuilder buffer = new StringBuilder();
				for(CustomCsv.CsvItem csvItem : csvItems) {
					// Column codes 0 to 6 pick the type name, timestamp, text, favourite, marked,
					// format and file name; an unknown code writes an empty field that is still
					// followed by the separator.
					switch (csvItem.getColumn()) {
					case 0:
						buffer.append(escapeCsvField(item.getTypeName()));
						break;
					case 1:
						buffer.append(escapeCsvField(item.timestamp));
						break;
					case 2:
						buffer.append(escapeCsvField(item.text));
						break;
					case 3:
						buffer.append(escapeCsvField(item.favorite.toString()));
						break;
					case 4:
						buffer.append(escapeCsvField(item.marked.toString()));
						break;
					case 5:
						buffer.append(escapeCsvField(item.format.toString()));
						break;
					case 6:
						buffer.append(escapeCsvField(item.fileName));
						break;
					default:
						break;
					}
					buffer.append(separator);
				}
				csv.append(buffer.append("\r\n"));
				
			} catch (Exception e) {
				AppUtil.logError("Historial", "generateRecordCSV", e);
			}
		}

		String path = null;
		// With no header and an empty list nothing is built, and null is returned.
		if (csv != null && csv.length() != 0) {
			try {
				String workingDirectory = getString(StringIds.appFolder);
				
				// sin nombre: fichero temporal con nombre aleatorio
				if(fileName == null) {
					// The random suffix runs from 0 to 9999, and the file goes in the tmp
					// subfolder of the app folder.
					fileName = getString(StringIds.appName) + "_" +	(new Random().nextInt(10000));
					workingDirectory += "/tmp";
				}

				// The name is sanitised and .csv is appended; any write error leaves the path
				// null, which callers treat as storage being unavailable.
				path = AppUtil.writeFile(csv, workingDirectory, AppUtil.sanitizeFileName(fileName) + ".csv");
			} catch (Exception e) {
			}
		}

		return path;
	}
    
    @Override
	public boolean onSearchRequested() {
		super.onSearchRequested();
		// Reports the search as handled whatever the base call did.
		return true;
	}

	@Override
	protected void onDestroy() {
		if (sInstance == this) {
			sInstance = null;
		}
		super.onDestroy();
	}

	/**
	 * Restaura el criterio de orden y la configuración CSV; cierra la vista
	 * si se vuelve de una búsqueda
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		sInstance = this;
		
		// The stored criterion falls back to the current static value, while the inverse flag
		// falls back to false.
		HistoryEntry.sortCriteria = prefs.getInt(sortCriteriaKey,
				HistoryEntry.sortCriteria);
		HistoryEntry.sortInverse = prefs.getBoolean(sortInverseKey,
				false);
		
		if (returnedFromSearch) {
			// A search instance closes itself here; the full history instance clears the flag and
			// shows the list page.
			if (query.trim().length() > 0) {
				// closes current instance of history view
				finish();
				return;
			} else {
				returnedFromSearch = false;
				pager.setCurrentItem(0);
			}
		}
		// Read again on every resume, so changes made in the CSV customisation screen apply when
		// the user comes back.
		loadCsvSettings();
		
		QrdLib.updateAds(this, false);
	}
	
	private void loadCsvSettings() {
		csvItems = CustomCsv.loadItems(prefs, this, false);
		separator = prefs.getString(CustomCsv.SEPARATOR_KEY, ",");
		includeHeader = prefs.getBoolean(CustomCsv.HEADER_KEY, true);
		quoteFields = prefs.getBoolean(CustomCsv.QUOTE_KEY, true);
		escapeNewlines = prefs.getBoolean(CustomCsv.ESCAPE_NEWLINES_KEY, false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Turns off the transition animation for the configuration change and refreshes the ads
		// for the new layout.
		overridePendingTransition(AnimIds.none, AnimIds.none);
		QrdLib.updateAds(this, false);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Recomputed before every key event: true whenever the on-screen list has entries.
		keyHandlingDisabled = currentList != null && currentList.size() > 0;
		
		return super.onKeyDown(keyCode, event);
	}

	public static void handleScanResult(Activity caller, String resultString) {
		// The string is always parsed as if it came from a QR code; each branch casts the holder
		// to the subclass that matches its type, and every launched intent carries FROM_SCAN set
		// to true.
		ParsedResultHolder result = QrResultParser.parse( caller, new Result(resultString,null,null, BarcodeFormat.QR_CODE));
		
		ParsedResultType type = result.getType();
		if (type.equals(ParsedResultType.ADDRESSBOOK)) {
			Intent addressIntent = QrdLib.createIntent(caller, DeContacto.class);
	
			addressIntent.putExtra(DeContacto.CONTACT_DATA, resultString);
			addressIntent.putExtra(ZXingScan.FROM_SCAN, true);
			caller.startActivity(addressIntent);
		} else if (type.equals(ParsedResultType.CALENDAR)) {
			// manejador para calendario
			Intent calendarIntent = QrdLib.createIntent(caller, CalendarActivity.class);
			calendarIntent.putExtra(CalendarActivity.EVENT_DATA, resultString);
			calendarIntent.putExtra(ZXingScan.FROM_SCAN, true);
			caller.startActivity(calendarIntent);
		} else if (type.equals(ParsedResultType.EMAIL_ADDRESS)) {
			// manejador para correo electrónico
			EmailAddressParsedResult emailResult = (EmailAddressParsedResult) ((EmailResultHolder) result).getResult();
			Intent emailIntent = QrdLib.createIntent(caller, Correo.class);
			emailIntent.putExtra(Correo.SUBJECT, emailResult.getSubject());
			emailIntent.putExtra(Correo.ADDRESS, emailResult.getEmailAddress());
			emailIntent.putExtra(Correo.BODY, emailResult.getBody());
			emailIntent.putExtra(ZXingScan.FROM_SCAN, true);
			caller.startActivity(emailIntent);
		} else if (type.equals(ParsedResultType.GEO)) {
			// manejador para geolocalizacion
			GeoParsedResult geoResult = (GeoParsedResult) ((GeoResultHolder) result).getResult();
			Intent geoIntent = QrdLib.createIntent(caller, Geo.class);
			geoIntent.putExtra(Geo.LATITUDE, String.valueOf(geoResult.getLatitude()));
			geoIntent.putExtra(Geo.LONGITUDE, String.valueOf(geoResult.getLongitude()));
			geoIntent.putExtra(Geo.QUERY, geoResult.getQuery());
			geoIntent.putExtra(ZXingScan.FROM_SCAN, true);
			caller.startActivity(geoIntent);
		} else if (type.equals(ParsedResultType.SMS)) {
			// manejador para sms
			SMSParsedResult smsResult = (SMSParsedResult) ((SmsResultHolder) result).getResult();
			Intent smsIntent = QrdLib.createIntent(caller, Sms.class);
			// Only the first number is passed on; with no numbers the NUMBER extra is left out.
			if(smsResult.getNumbers() != null && smsResult.getNumbers().length > 0) {
				smsIntent.putExtra(Sms.NUMBER, smsResult.getNumbers()[0]);
			}
			smsIntent.putExtra(Sms.BODY, smsResult.getBody());
			smsIntent.putExtra(ZXingScan.FROM_SCAN, true);
			caller.startActivity(smsIntent);
		} else if (type.equals(ParsedResultType.TEL)) {
			// tel manejador
			Intent telIntent = QrdLib.createIntent(caller, TextoLibre.class);
			telIntent.putExtra(TextoLibre.CONTENT, result.getDisplayContents());
			telIntent.putExtra(TextoLibre.PREFIX, "tel:");
			telIntent.putExtra(ZXingScan.FROM_SCAN, true);
			caller.startActivity(telIntent);
		} else if (type.equals(ParsedResultType.URI)) {
			// manejador para urls
			URIParsedResult uriResult = (URIParsedResult) ((UriResultHolder) result).getResult();
			Intent uriIntent = QrdLib.createIntent(caller, TextoLibre.class);
			uriIntent.putExtra(TextoLibre.CONTENT, uriResult.getURI());
			uriIntent.putExtra(TextoLibre.PREFIX, "http://");
			uriIntent.putExtra(TextoLibre.TITLE, uriResult.getTitle());
			uriIntent.putExtra(ZXingScan.FROM_SCAN, true);
			caller.startActivity(uriIntent);
		} else if (type.equals(ParsedResultType.WIFI)) {
			// manejador para redes wifi
			WifiParsedResult wifiResult = (WifiParsedResult) ((WifiResultHolder) result).getResult();
			Intent wifiIntent = QrdLib.createIntent(caller, WiFi.class);
			wifiIntent.putExtra(WiFi.SSID, wifiResult.getSsid());
			
			// sin password se pasa una cadena vacía
			wifiIntent.putExtra(WiFi.PASSWORD, wifiResult.getPassword() == null ? "" : wifiResult.getPassword());
			wifiIntent.putExtra(WiFi.ENCRYPTION, wifiResult.getNetworkEncryption());
			wifiIntent.putExtra(ZXingScan.FROM_SCAN, true);
			caller.startActivity(wifiIntent);
		} else {
			// texto y resto de tipos
			Intent textIntent = QrdLib.createIntent(caller, TextoLibre.class);						
			// Any other type opens the free-text screen with its display text passed through
			// LeerQr.formatText.
			textIntent.putExtra(TextoLibre.CONTENT, LeerQr.formatText(result.getDisplayContents().toString()));
			
			textIntent.putExtra(ZXingScan.FROM_SCAN, true);
			caller.startActivity(textIntent);
		}	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The base class handles a result only when there is no handler or the handler returns
		// false.
		if(activityResultHandler == null
				|| !activityResultHandler.handleActivityResult(requestCode, resultCode, intent)) {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
}

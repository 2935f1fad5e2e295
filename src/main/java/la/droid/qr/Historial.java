/*
 * Lists stored history items, either all of them or those matching a search text, the favorites
 * (tag id -10) or one tag, and lets the user sort, select, delete, save or share them as CSV. Each
 * load runs LoadHistoryTask: it queries QrdLib in the background, then setHistoryList sorts the
 * items and builds sectionHeaders, a map from list position to header text. HistoryAdapter then
 * mixes those headers with the item rows. Selection state lives in three places that must agree:
 * selectionMode, selectedItems and each item's highlighted flag. onResume must run before CSV
 * export, because it loads the sort order and the CSV settings that the export reads. The static
 * instance field lets forceUpdate reload the open screen from elsewhere.
 */
package la.droid.qr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import la.droid.qr.comun.BundleUtil;
import la.droid.qr.comun.DriveSyncHelper;
import la.droid.qr.comun.PermissionManager;
import la.droid.qr.comun.SyncUtil;
import la.droid.qr.comun.Util;
import la.droid.qr.etag.FlowLayout;
import la.droid.qr.menu.HistoryItem;
import la.droid.qr.qrsync.QRsyncService;
import la.droid.qr.tags.TagDatabase;
import la.droid.qr.view.FolderPicker;
import la.droid.qr.zxing.result.EmailResult;
import la.droid.qr.zxing.result.GeoResult;
import la.droid.qr.zxing.result.ResultHandler;
import la.droid.qr.zxing.result.ResultFormatter;
import la.droid.qr.zxing.result.ResultHandlerFactory;
import la.droid.qr.zxing.result.SmsResult;
import la.droid.qr.zxing.result.WifiResult;

/**
 * Shows the stored QR code history. The list can be filtered by a search
 * text, by favorites or by a tag.
 * @see QrdAdvancedList
 */
@SuppressLint("RestrictedApi")
public class Historial extends QrdAdvancedList {

	/**
	 * Preference flag. It is set true each time an unfiltered list is loaded and cached.
	 * loadHistory(true) sets it false until the next such load.
	 */
	public static final String PREF_HISTORY_VALID = QrdLib.getPackagePrefix() + ".pref_history_valid"; 
	/**
	 * Preference keys that hold HistoryItem.sortField and sortDescending. The sort dialog writes
	 * them, and onResume reads them back.
	 */
	public static final String SORT_CRITERIA = QrdLib.getPackagePrefix() + ".sort.criteria";
	public static final String SORT_INVERSE = QrdLib.getPackagePrefix() + ".sort.inverse";
	//Filters
	public static final String PARAM_TAG_FILTER = QrdLib.getPackagePrefix() + ".param.tag_filter";
	/**
	 * Intent extras that onCreate reads and then removes. openFavorites sets them, and a tag id of
	 * -10 selects the favorites list.
	 */
	public static final String PARAM_TAG_FILTER_NAME = QrdLib.getPackagePrefix() + ".param.tag_filter_name";
	
	/**
	 * Maximum number of tag chips drawn in a row. addTags shows the rest as a "+n" count.
	 */
	private static int maxTagsShown = 2;
	
	/**
	 * Preference key for the folder of the last CSV save. It is written only after generateCsv
	 * returns a path.
	 */
	private static final String HISTORY_SAVE_PATH = QrdLib.getPackagePrefix() + ".history_save_path";

	/**
	 * Set in onResume. onDestroy clears it only while it still points to this activity, so an
	 * older instance being destroyed cannot unset a newer one.
	 */
	public static Historial instance;
	
	//Cache last valid history loaded
	public static List<HistoryItem> cachedHistory = null;
	
	/**
	 * Read in onResume: when true and the search query is not blank, the activity finishes;
	 * otherwise the flag is reset to false.
	 */
	private static boolean finishOnResume = false;

	/**
	 * Tag filter passed in the intent; -1 means no tag filter.
	 */
	private int tagFilterId = -1;
	/**
	 * True for search and tag views. onBackPressed uses it to return to the unfiltered list
	 * instead of the main screen.
	 */
	private boolean filteredView;
	private String tagFilterName = null;

	/**
	 * Recreated on every successful load, so it always reads the current items and sectionHeaders.
	 */
	private HistoryAdapter adapter;

	/**
	 * Keys are row positions in the list, counting earlier headers. A position with no key is an
	 * item row.
	 */
	private SparseArray<String> sectionHeaders;
	/**
	 * Cancelled in onStop if it is still showing.
	 */
	private AlertDialog activeDialog = null;
	/**
	 * isSelectionActive also counts as active whenever selectedItems is not empty, even if this
	 * flag is false.
	 */
	private boolean selectionMode = false;
	/**
	 * Built on first use. Its order (date, alpha, type, scanned/generated) differs from the
	 * sortField codes 0, 2, 3, 1, so showSortDialog maps between the two.
	 */
	private String[] sortOptions;
	/**
	 * The sorted list being shown. An item's index is its row position minus the number of headers
	 * before it.
	 */
	private List<HistoryItem> items = null;
	
	/**
	 * Column choices, separator and the three flags below are reloaded by loadCsvSettings on each
	 * resume and read by generateCsv and escapeCsvField.
	 */
	private List<CustomCsv.CsvItem> csvColumns;
	private String csvSeparator = ",";
	/**
	 * Uses the default locale, so place names come in the device language. LocationLookupTask
	 * calls it off the main thread.
	 */
	private Geocoder geocoder;

	/**
	 * Rebuilt from the highlighted flags on every toggle. clearSelection replaces it with a new
	 * empty list.
	 */
	private List<HistoryItem> selectedItems = new ArrayList<HistoryItem>();
	private boolean csvHeader;
	private boolean csvQuoteEnabled;
	private boolean csvEscapeNewlines;

	/**
	 * Keeps only the last helper returned by removeHistory or setHistoryBlocked; each call
	 * overwrites the previous one.
	 */
	private DriveSyncHelper pendingTask = null;

	/**
	 * Created anew each time the save dialog opens. isFolderWritable checks its current path.
	 */
	private FolderPicker folderPicker = null;

	/**
	 * Resolved once by saveCsvFile and kept for the life of the activity. It changes only when the
	 * user picks another folder.
	 */
	private String exportFolder = null;
	
	//------------------------------------------------------------
	// Activity handlers
	//------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		QrdLib.applyLanguage(this, false);

		Util.log("History", "onCreate INI");
		Util.trackScreen("History");
		
		Util.reportShortcut(this, Util.SHORTCUTS.HISTORY);
		
		// Created once here and reused by every location lookup.
		geocoder = new Geocoder(this, Locale.getDefault());
		
		QrdLib.sessionCount = 2;
		
		//Is searching category?
		if(getIntent()!=null) {
			// -1 when the extra is absent, meaning no tag filter. openFavorites passes -10 for
			// favorites.
			tagFilterId = getIntent().getIntExtra(PARAM_TAG_FILTER, -1);
			tagFilterName = getIntent().getStringExtra(PARAM_TAG_FILTER_NAME);

			//Clean up extras
			getIntent().removeExtra(PARAM_TAG_FILTER);
			getIntent().removeExtra(PARAM_TAG_FILTER_NAME);
		}
		
		// isSearch comes from the base class. A search view keeps the title set there and only
		// marks itself as filtered.
		if(isSearch) {
			filteredView = true;
		} else if(tagFilterName!=null) {
			// The localized tag name is wrapped in colons, for example ":Work:".
			searchTitle = ":" + TagDatabase.getLocalizedTagName(this, tagFilterName) + ":";
			this.setTitle(searchTitle);
			filteredView = true;
		} else {
			searchTitle = getString(R.string.my_qr_codes);
			this.setTitle(searchTitle);
		}

		//Start sync helper if sync is enabled
		if(new SyncUtil(this).isSyncEnabled(null)) {
			// Created only for what its constructor does; the reference is not kept.
			new DriveSyncHelper(this, true);
		}

		Util.log("History", "onCreate END");
	}

	@Override
	public void onNewItem() {
		//Create from history
		Intent i = QrdLib.createIntentForClass(this, MenuCreate.class);
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing MenuCreate forward and closes the activities
		// above it instead of stacking a new copy.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	protected int getMenuResId() {
		// showEmptyView hides the list through hideAds(true). In that state 0 is returned instead
		// of the history menu.
		if(listView.getVisibility() == View.GONE) {
			return 0;
		}
		return R.menu.historial;
	}
	
	/**
	 * Shows a message when the history is empty.
	 * @return true if the history is empty
	 */
	private boolean checkEmptyHistory() {
		// Applies both before the first load (items still null) and after a load that found
		// nothing.
		if(items == null || items.size() == 0) {
			Util.showToast(this, R.string.empty_history, Toast.LENGTH_LONG);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		switch (item.getItemId()) {
			case R.id.action_select:
				startSelection();
				return true;
					
			case R.id.action_done:
				clearSelection();
				return true;
					
			// The checks run in order: empty history, then selection mode with nothing checked.
			// Only then is the CSV save wrapped in a Runnable.
			case R.id.opcion_guardar :
				if(checkEmptyHistory()) {
					return false;
				}
			    // Selection mode can be entered with the Select action while nothing is checked
			    // yet. Export is refused in that case instead of falling back to the whole list.
			    if(isSelectionActive() && (selectedItems == null || selectedItems.size() == 0)) {
					Util.showToast(this, R.string.select_an_item, Toast.LENGTH_LONG);
			    	return false;
			    }
				
			    Runnable command = new Runnable() {
	    			@Override
	    			public void run() {
	    				saveHistoryCsv();
	    			}
			    };
			    
			    // The command runs here only when runWithStoragePermission returns true. Otherwise
			    // running it is left to that method.
			    if(runWithStoragePermission(command)) {
			    	command.run();
				}
				return true;
			case R.id.opcion_exportar :
				if(checkEmptyHistory()) {
					return false;
				}
			    if(isSelectionActive() && (selectedItems == null || selectedItems.size() == 0)) {
					Util.showToast(this, R.string.select_an_item, Toast.LENGTH_LONG);
			    	return false;
			    }
				// Same guards as the save case, but the Runnable shares the CSV instead of saving
				// it.
				command = new Runnable() {
	    			@Override
	    			public void run() {
	    				shareHistoryCsv();
	    			}
			    };
			    if(runWithStoragePermission(command)) {
			    	command.run();
				}
				return true;
			case R.id.opcion_sort:
				showSortDialog();
				return true;
			case R.id.opcion_borrar :
				if(checkEmptyHistory()) {
					return false;
				}
				confirmDelete();
				return true;
				
			case R.id.action_starred:
				// -10 is the id that LoadHistoryTask treats as the favorites list.
				openFavorites(getString(R.string.favorite), -10);
				return true;
				
			default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	private void confirmDelete() {
		// Captured before the dialog opens. The Yes handler uses this value even if the selection
		// changes while the dialog is open.
		final boolean selecting = isSelectionActive();
		int nSelected = 0;
		if(selectedItems != null) {
			nSelected = selectedItems.size();
		}
		// n counts every selected item, favorites included, even though favorites are skipped on
		// deletion. With 3 selected and 1 favorite, the message says 3 items but only 2 are
		// removed.
		final int n = nSelected;
		
		String str;
		if(selecting) {
			if(selectedItems == null || selectedItems.size() == 0) {
				Util.showToast(this, R.string.select_an_item, Toast.LENGTH_LONG);
				return;
			}
			str = getString(R.string.history_batch_delete,
					n, getString(n == 1 ? R.string.item : R.string.items));
		} else {
			// Confirmation text for deleting without a selection; it adds a second line taken from
			// history_delete_one.
			str = getString(R.string.historial_opc_borrar_todo_confirmar) + "\n\n" +
					"(" + getString(R.string.history_delete_one) + ")";
		}
		
		AlertDialog.Builder builder = Util.createAlertBuilder((Context)this);
		builder.setMessage(str)
				.setCancelable(true)
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
			           @Override
					public void onClick(DialogInterface dialog, int id) {
			        	   
			        	   // In selection mode, removeHistory is called once per selected item
			        	   // that is not a favorite, keyed by timestamp, data and title. Otherwise
			        	   // it is called once with 0 and nulls, the form used for the delete-all
			        	   // confirmation.
			        	   if(selecting) {
			        		   //Favorites are kept
			        		   for(HistoryItem entry : selectedItems) {
			        			   if(!entry.favorite) {
									   pendingTask = QrdLib.removeHistory(Historial.this, entry.timestamp, entry.data, entry.title);
			        			   }
			        		   }
			        	   } else {
							   pendingTask = QrdLib.removeHistory(Historial.this, 0, null, null);
			        	   }

			        	   // The selection is cleared before refresh so the reloaded list starts
			        	   // with no checked rows.
			        	   clearSelection();
			        	   refresh(); //Refreshes the list
			           }
			       }
				);
		builder.create().show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Runs each time the screen is left, so history changes made here are sent to sync.
		QRsyncService.sendFiles(getApplicationContext(), SyncUtil.Files.HISTORY, true);
	}

	@Override
	@TargetApi(23)
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// getGrantResult gives null when location is not among the answered permissions, so only
		// an explicit grant shows the toast.
		Boolean result = PermissionManager.getGrantResult(PermissionManager.Permissions.LOCATION,
				permissions, grantResults);
		if(result != null && result) {
			Util.showToast(this, R.string.permission_gps_future, Toast.LENGTH_LONG);
		}
	}

	public boolean isSelectionActive() {
		// True in explicit selection mode, or while any item is checked.
		return selectionMode || ((selectedItems != null) && (selectedItems.size() > 0));
	}

	public void shareHistoryCsv() {
		analytics.logEvent("qr_generate_csv",
				BundleUtil.bundleWith("qr_activity", getScreenName(), "qr_action", "share"));
		// A selection exports only the checked items, and the chooser title then shows their
		// count. Otherwise the whole loaded list is used.
		if(isSelectionActive()) {
			shareCsvFile(selectedItems, true);
		} else {
			shareCsv(items);
		}
	}
	
	public void saveHistoryCsv() {
		analytics.logEvent("qr_generate_csv",
				BundleUtil.bundleWith("qr_activity", getScreenName(), "qr_action", "store"));
		// Same choice as shareHistoryCsv, but it opens the save dialog instead of a share chooser.
		if(isSelectionActive()) {
			saveCsvFile(selectedItems, true);
		} else {
			saveCsv(items);
		}
	}

	@Override
	public String getScreenName() { return "MyQrCodes"; }

	@Override
	protected String getSearchAction() { return "la.droid.qr.History.update_action"; }

	@Override
	protected String getAdUnitId() {
		return "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	}

	//------------------------------------------------------------
	// History
	//------------------------------------------------------------
	
	private void openDetails(HistoryAdapter.ViewHolder holder) {
		// Opens QrDetails without adding a new history entry (KEY_NO_HISTORY).
		Intent i = QrdLib.createIntentForClass(this, QrDetails.class);
		i.putExtra(LeerQr.KEY_DATA_READ, holder.entry.data);
		i.putExtra(LeerQr.KEY_TITLE, holder.entry.content);
		i.putExtra(LeerQr.KEY_CODE_TYPE, holder.entry.format.toString());
		// Passes the time text shown in the row, not the raw timestamp.
		i.putExtra(LeerQr.KEY_DATE, holder.timeText.getText().toString());
		// The item's comment, which can hold "lat,lng" coordinates, is sent as the geo extra. The
		// title is sent as the sync id.
		i.putExtra(LeerQr.KEY_GEO, holder.entry.comment);
		i.putExtra(LeerQr.KEY_SYNC_ID, holder.entry.title);
		i.putExtra(LeerQr.KEY_HIGHLIGHT_TAB, -2);
		i.putExtra(LeerQr.KEY_NO_HISTORY, true);
		i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
		startActivity(i);
	}
	
	public void setHistoryList(List<HistoryItem> result) {
		// Each load leaves explicit selection mode. The new list's rows are drawn from their own
		// highlighted flags.
		selectionMode = false;

		// showEmptyView may finish the activity when a search or tag filter found nothing.
		if(result == null || result.size() == 0) {
			Util.log("Historial", "Result is " + (result==null?"null":"empty"));
			showEmptyView();
		} else {
			hideAds(false);
			
			//Set values
			items  = result;
			
			// Only an unfiltered text query (null or blank) refreshes cachedHistory and marks it
			// valid.
			if(searchQuery == null ||
					searchQuery.trim().length() == 0) { //not searching?
				cachedHistory = result;
				prefs.edit().putBoolean(PREF_HISTORY_VALID, true).commit();
			}
			
			//Sort values
			Collections.sort(items);
	        
			//Build list of headers
			String headerText;
			// Index of the current entry within items. It is used to work out header positions.
			int offset = 0;
		    sectionHeaders = new SparseArray<String>();
			for(HistoryItem entry : items) {
		        // The header text follows the sort field: 1 gives scanned or generated, 0 the
		        // short date, 2 the first letter in upper case, and any other value the content
		        // type, with valid items grouped under one label.
		        if(HistoryItem.sortField == 1) { //scanned or generated
		        	headerText = getString(entry.incoming ? R.string.pref_historia_in : R.string.pref_historia_out);
		        } else if(HistoryItem.sortField == 0) { //date
		        	headerText = entry.getShortDate();
			    } else if(HistoryItem.sortField == 2) { //alphabetical
			    	headerText = "";
			    	// Empty or null content throws here and is caught, so the header stays "".
			    	try { headerText = entry.content.substring(0, 1).toUpperCase(); } catch(Exception e) { }
				} else {
					if(entry.valid) {
						headerText = getString(R.string.xqrcode);
					} else {
						headerText = getString(entry.parsedResult.getTypeResId());
					}
				}

		        //Existing entry?
				boolean add = true;
				// A linear search over the headers already added, so a header text is placed only
				// at its first appearance.
				for(int j=0; j<sectionHeaders.size(); j++) {
					if(headerText.equals(sectionHeaders.valueAt(j))) {
						add = false;
						break;
					}
				}

				//Add new?
				if(add) {
			        // The key is the item index plus the headers already placed, which is the
			        // header's own row position. For items A1, A2, B1 sorted alphabetically: A
			        // goes at 0, A1 and A2 at rows 1 and 2, and B at 2+1=3, so B1 lands on row 4.
			        sectionHeaders.put(offset + sectionHeaders.size(), headerText);
				}
				
				offset++; //count index
			}

	        adapter = new HistoryAdapter();
			listView.setAdapter(adapter);
			// A long press toggles the selection on item rows. Header rows return false and are
			// left alone.
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v,
						int position, long id) {
					if(v != null && v.getTag() != null
							&& !((HistoryAdapter.ViewHolder) v.getTag()).header) {
						toggleItemSelection(v);
						return true;
					}
					return false;
				}
				
			});
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					if(v != null && v.getTag() != null
							&& !((HistoryAdapter.ViewHolder) v.getTag()).header) {
						// A short tap toggles the row in selection mode and opens the details
						// screen otherwise.
						if(Historial.this.selectionMode) {
							toggleItemSelection(v);
						} else {
							HistoryAdapter.ViewHolder holder = (HistoryAdapter.ViewHolder) v.getTag();
				        	openDetails(holder);
						}
					}
				}
				
			});		        
		}
		
		historyLayout.invalidate();
		// Rebuilds the menu, since getMenuResId depends on whether the list is visible.
		supportInvalidateOptionsMenu();

		// Checked after every load, because the prompt depends on the current item count.
		showSyncPrompt();
	}

	private void clearSelection() {
        selectionMode = false;
        // A new list is assigned, so any list handed out earlier keeps its contents.
        selectedItems = new ArrayList<HistoryItem>();
		
		if(listView != null) {
			//Set cell states
			for(int i=0; i<listView.getCount(); i++) {
				View v = listView.getChildAt(i);
				if(v != null) {
					HistoryAdapter.ViewHolder holder = (HistoryAdapter.ViewHolder) v.getTag();
					if(holder != null && !holder.header && holder.entry!=null) {
						//Deselect
						holder.entry.highlighted = false;
						v.setBackgroundColor(getResources().getColor(R.color.transparent));
				
						//Disable Selected icon
						holder.checkIcon.setImageResource(R.drawable.ic_vector_check_empty);
						holder.checkIcon.setVisibility(View.GONE);
					}
				}
			}
		}
		
		//Set items as unselected
		if(items!=null) {
			// All items are reset so that rows scrolled back into view draw unselected.
			for(HistoryItem entry : items) {
				entry.highlighted = false;
			}
		}
		updateMenuState();
	}

	private void startSelection() {
		Util.log("Historial", "startSelectedMode");
        selectionMode = true;
		
		if (listView != null) {
			//Set cell states
			for (int i = 0; i < listView.getCount(); i++) {
				View v = listView.getChildAt(i);
				if (v != null) {
					HistoryAdapter.ViewHolder holder = (HistoryAdapter.ViewHolder) v.getTag();
					if (holder != null && !holder.header) {
						//Enable Select icon
						holder.checkIcon.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		updateMenuState();
	}
	
	/**
	 * Toggles the selection of the history item shown by the given view.
	 * @param v The list row of the item.
	 */
	private void toggleItemSelection(View v) {

		//Get info from selected event
		HistoryAdapter.ViewHolder holder = (HistoryAdapter.ViewHolder)v.getTag();

		if(holder == null || holder.entry == null) {
			return;
		}

		//Toggle item selection
		holder.entry.highlighted = !holder.entry.highlighted;
		// The background is recomputed after the flag flips, so the colour matches the new state.
		v.setBackgroundColor(getResources().getColor(holder.entry.getBackgroundColor()));

		//Update item icon
		holder.checkIcon.setImageResource(holder.entry.highlighted ? R.drawable.ic_vector_check_checked : R.drawable.ic_vector_check_empty);

		//Update selected items list
		selectedItems = new ArrayList<HistoryItem>();
		// A full rescan keeps selectedItems in list order, whatever order the rows were tapped in.
		for(int i=0; i<items.size(); i++) {
			if(items.get(i).highlighted) {
				selectedItems.add(items.get(i));
				Util.log("Historial", "handleItemSelected. selectedItems.add: " + i);
			}
		}

		// Unchecking the last item leaves selection mode completely, including the title and menu.
		if(selectedItems.size() == 0) {
			clearSelection();
		} else {
			selectionMode = true;

			//Update state
			startSelection();
		}
	}

	private void updateMenuState() {
		// Returns early if the menu has not been created yet. The next menu build calls this again
		// through the base class.
		if(optionsMenu == null) {
			return;
		}

		MenuItem searchItemV = optionsMenu.findItem(R.id.action_search);
		MenuItem selectItemV = optionsMenu.findItem(R.id.action_select);
		MenuItem starredItemV = optionsMenu.findItem(R.id.action_starred);
		MenuItem doneItemV = optionsMenu.findItem(R.id.action_done);

		MenuItem sortItemV = optionsMenu.findItem(R.id.opcion_sort);
		MenuItem saveItemV = optionsMenu.findItem(R.id.opcion_guardar);
		MenuItem sendItemV = optionsMenu.findItem(R.id.opcion_exportar);
		MenuItem deleteItemV = optionsMenu.findItem(R.id.opcion_borrar);
		
		boolean selected = isSelectionActive();

		//Update title
		if(selected) {
			// The title shows the count with a singular or plural word, for example "1 item" or "4
			// items".
			int n = selectedItems.size();
			if(1 == n) {
				this.setTitle("1 " + getString(R.string.item));
			} else {
				this.setTitle(n + " " + getString(R.string.items));
			}
		} else {
			if(searchTitle == null) {
				searchTitle = getString(R.string.my_qr_codes);
			}
			// searchTitle is filled lazily here in case onCreate left it null, which can happen
			// for a search view.
			this.setTitle(searchTitle);
		}

		if(searchItemV != null) {
			searchItemV.setVisible(!selected);
		}
		if(selectItemV != null) {
			selectItemV.setVisible(!selected);
		}
		if(starredItemV != null) {
			starredItemV.setVisible(!selected);
		}
		if(doneItemV != null) {
			doneItemV.setVisible(selected);
		}
		if(sortItemV != null) {
			sortItemV.setVisible(!selected);
		}
		if(saveItemV != null) {
			saveItemV.setTitle(selected ? R.string.save_selected : R.string.historial_guardar);
		}
		if(sendItemV != null) {
			sendItemV.setTitle(selected ? R.string.send_selected : R.string.historial_enviar );
		}
		if(deleteItemV != null) {
			deleteItemV.setTitle(selected ? R.string.delete_selected : R.string.delete);
		}
	}
	
	public void showEmptyView() {
		// A filtered view with no results shows a toast and closes. The search message is used
		// when there is a query; tag and favorite filters get the no-favorite message.
		if((searchQuery != null && searchQuery.length() != 0) ||
				(tagFilterName != null && tagFilterName.length() != 0)) {
			//Show message
			Util.showToast(this, searchQuery != null && searchQuery.length() > 0 ? 
					R.string.historial_vacio_busqueda :
					R.string.no_favorite_yet, Toast.LENGTH_LONG);

			finish();
		} else { //show information screen
			// Without a filter, the help panel replaces the list and explains the history screen.
			hideAds(true);
			
			((ImageView)findViewById(R.id.img_logo_titulo)).setImageResource(R.drawable.history);
			((TextView)findViewById(R.id.txt_titulo)).setText(R.string.menu_historial);
			
			((TextView)findViewById(R.id.txt_ayuda)).setText(
					Html.fromHtml(getString(R.string.historial_ayuda)));
			((TextView)findViewById(R.id.txt_menu)).setVisibility(View.GONE);
		}
	}
	
	private void hideAds(boolean hide) {
		// true shows the help layout and hides the list; false does the reverse.
		findViewById(R.id.lay_help).setVisibility(hide ? View.VISIBLE : View.GONE);
		listView.setVisibility(hide ? View.GONE : View.VISIBLE);
	}

	@SuppressLint("NewApi")
	private void loadHistory(boolean isNewSearch) {
		if(isNewSearch) {
			// A new search marks the cached history invalid until an unfiltered load sets it valid
			// again.
			prefs.edit().putBoolean(PREF_HISTORY_VALID, false).commit();
		}
		//Load history
		try {
			// Any failure to start the task is ignored, so the current list stays as it is.
			Util.executeTask(new LoadHistoryTask(), new Void[0]);
		} catch(Exception e) {
			//Ignore
		}
	}
	
	@Override
	public void refresh() {
		// Reloads without touching the cache flag. Sort changes and deletions reach the list
		// through this method.
		loadHistory(false);
	}

	/**
	 * Reloads the open history list, if there is one; errors are ignored so callers on other
	 * screens go on.
	 */
	public static void forceUpdate() {
		if(instance != null) {
			try {
				// Passes true, so the cache flag is cleared before the reload starts.
				instance.loadHistory(true);
			} catch(Exception e) {
				//Ignore
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		Class<?> targetClass;
		// The filtered view is checked first. Back in a search or tag list therefore reopens the
		// plain history even while items are selected.
		if(filteredView) { //opened from category view
			targetClass = Historial.class;
		} else if(selectionMode) {
			// In the plain list, back first leaves selection mode and keeps the screen open.
			clearSelection();
			return;
		} else {
			targetClass = QrDroidActivity.class;
		}

		Intent lastIntent = QrdLib.createIntentForClass(this, targetClass);
		// CLEAR_TOP returns to an existing instance of the target instead of stacking another one;
		// this activity then finishes.
		lastIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(lastIntent);
		finish(); //just close
	}

	/**
	 * Used both for favorites (id -10) and for a tapped tag chip. It starts a new filtered
	 * Historial through the intent extras read in onCreate.
	 */
	private void openFavorites(String name, int tagId) {
		analytics.logEvent("qr_search", BundleUtil.bundleWith("qr_activity", "FAVORITE"));
		//Launch search
		Intent intent = QrdLib.createIntentForClass(this, Historial.class);
		intent.putExtra(Historial.PARAM_TAG_FILTER, tagId);
		intent.putExtra(Historial.PARAM_TAG_FILTER_NAME, name);
		startActivity(intent);

		//Close this view if it is already filtered
		if(tagFilterName != null) {
			finish();
		}
	}

	//------------------------------------------------------------
	// Activity listeners
	//------------------------------------------------------------

	@Override
	protected void onStop() {
		super.onStop();
		Util.notifyContext((Context)this);
		// Cancels the tracked dialog if it is still showing when the screen stops.
		if(activeDialog!=null && activeDialog.isShowing()) {
			activeDialog.cancel();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Util.log("History", "onStart INI");
		Util.notifyContext((Context)this);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		TextView warningIn = (TextView) findViewById(R.id.txt_historial_deshabilitado);
		// The warning appears only when both the incoming and outgoing history preferences are
		// off; both default to true.
		if(!settings.getBoolean("pref_historia_in", true) &&
				!settings.getBoolean("pref_historia_out", true)) {
			warningIn.setText(Html.fromHtml(getString(R.string.historial_desactivado)));
			warningIn.setVisibility(View.VISIBLE);
			warningIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent prefsIntent = QrdLib.createIntentForClass(Historial.this, Preferencias.class);
			    	//Tell the call was made by My QR Codes History
			    	prefsIntent.putExtra("la.droid.qr.calling_activity", "H"); //H: History
			    	prefsIntent.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
					startActivity(prefsIntent);
				}
			});
			warningIn.setVisibility(View.VISIBLE);
		} else {
			warningIn.setVisibility(View.GONE);
		}

		Util.log("History", "onStart END");
	}
	
	/**
	 * Invites the user to sync his history, once.
	 */
	private void showSyncPrompt() {
		// Shown only when more than 3 items are loaded; 3 items or fewer returns at once.
		if(items == null || 3 >= items.size()) {
			return;
		}
		
		boolean syncEnabled = defaultPrefs.getBoolean("pref_qrd_sync_enable", false);
		//Avoid if already on
		if(syncEnabled) {
			// If sync is already on, the prompt is marked as seen so it never appears later, even
			// if sync is turned off.
			defaultPrefs.edit().putBoolean("la.droid.qr.can_sync_msg", true).commit();
			return;
		} else {
			//Show message once
			if(defaultPrefs.getBoolean("la.droid.qr.can_sync_msg", false)) {
				return;
			}
		}
		
		AlertDialog.Builder builder = Util.createAlertBuilder((Context)this);
		builder.setTitle(R.string.did_you_know);
		builder.setIcon(R.drawable.ic_vector_info_grey);
		builder.setMessage(R.string.you_can_sync);

		builder.setPositiveButton(R.string.enable_now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				analytics.logEvent("qr_sync_dialog_shown", BundleUtil.bundleWith("qr_result", "open"));
				Intent prefsIntent = QrdLib.createIntentForClass(Historial.this, Preferencias.class);
		    	//Tell the call was made by My QR Codes History
		    	prefsIntent.putExtra("la.droid.qr.calling_activity", "H"); //H: History
				startActivity(prefsIntent);
				Util.showToast(Historial.this,
						getString(R.string.please_touch,
								getString(R.string.sync_enable)), Toast.LENGTH_LONG);
			}
		});
		builder.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				analytics.logEvent("qr_sync_dialog_shown", BundleUtil.bundleWith("qr_result", "close"));
				Util.showToast(Historial.this,
						getString(R.string.go_settings_sync,
								getString(R.string.pref_titulo)), Toast.LENGTH_LONG);
			}
		});
		// The dialog cannot be dismissed by tapping outside it, so the user must pick one of the
		// two buttons.
		builder.setCancelable(false);
		builder.show();

		//Save to avoid re-showing up
		defaultPrefs.edit().putBoolean("la.droid.qr.can_sync_msg", true).commit();
	}

	/**
	 * Opens the sort by dialog
	 */
	private void showSortDialog() {
		if(sortOptions == null) {
			sortOptions = new String[] {getString(R.string.by_date), getString(R.string.alpha),
					getString(R.string.by_type), getString(R.string.scanned_generated)};
		}
		// Maps sortField to the dialog position: date 0 goes to 0, scanned/generated 1 to 3, alpha
		// 2 to 1 and type 3 to 2. Any other value leaves nothing preselected (-1).
		int selected = -1;
		switch(HistoryItem.sortField) {
			case 0: //Date
				selected = 0;
				break;
			case 1: //Scanned or generated
				selected = 3;
				break;
			case 2: //Alpha
				selected = 1;
				break;
			case 3: //Type
				selected = 2;
				break;
		}
		
		AlertDialog.Builder builder = Util.createAlertBuilder((Context)this);
		builder.setSingleChoiceItems(sortOptions, selected,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Tapping an option writes HistoryItem.sortField at once. The buttons then
						// persist it and reload.
						switch(which) {
							case 1: //Alpha
								HistoryItem.sortField = 2;
								break;
							case 2: //Type
								HistoryItem.sortField = 3;
								break;
							case 3: //By incoming
								HistoryItem.sortField = 1;
								break;
							default: //Date
								HistoryItem.sortField = 0;
								break;
						}
					}
				});
		builder.setTitle(R.string.sort_by);
		
		builder.setPositiveButton(getString(R.string.sort_by),
				new DialogInterface.OnClickListener() {
					   @Override
					public void onClick(DialogInterface dialog, int id) {
						// The positive button sorts ascending and the negative one descending.
						// Both save the field and the direction, then reload through refresh.
						HistoryItem.sortDescending = false;
						Util.trackScreen("HistorySort" + HistoryItem.sortField);
						prefs.edit().putInt(SORT_CRITERIA, HistoryItem.sortField)
						 	.putBoolean(SORT_INVERSE, false).commit();
						//Re-sort
						refresh();
					   }
				}
			);
		builder.setNegativeButton(getString(R.string.sort_inverse),
				new DialogInterface.OnClickListener() {
					   @Override
					public void onClick(DialogInterface dialog, int id) {
						HistoryItem.sortDescending = true;
						Util.trackScreen("HistorySort" + HistoryItem.sortField + "Rev");
						prefs.edit().putInt(SORT_CRITERIA, HistoryItem.sortField)
						 	.putBoolean(SORT_INVERSE, true).commit();
						//Re-sort
						refresh();
					   }
				}
			);
		builder.create().show();
	}

	/**
	 * Opens the menu for selecting options for generating custom-format files.
	 */
	private void openCustomCsv() {
		startActivity(QrdLib.createIntentForClass(this, CustomCsv.class));
	}
	
	/**
	 * Passes the generated csv file to a function able to handle it.
	 * @param items The entries to add to the generated file.
	 */
	private void shareCsv(final List<HistoryItem> items) {
		shareCsvFile(items, false);
	}
	
	private void shareCsvFile(final List<HistoryItem> items, boolean showNumber) {
		// Null name and path make generateCsv write a randomly named temporary file in a ".tmpqrd"
		// folder.
		String csvFile = generateCsv(items, null, null);
		if(csvFile == null) {
			Util.showToast(this, getString(R.string.remover_error_commit), Toast.LENGTH_LONG);
			return;
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_share_subject_line));
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.app_name) + " - " + getString(R.string.menu_historial));
		Uri u = Uri.parse("file://" + csvFile);
		shareIntent.setType("text/csv");
		shareIntent.putExtra(Intent.EXTRA_STREAM, u);

		int n = items.size();
		String title = showNumber ? getString(R.string.history_batch_share,
				n, getString(n == 1 ? R.string.item : R.string.items)) :
				getString(R.string.historial_enviar);
		// The chooser title shows the item count only for a selection, for example "2 items".
		shareIntent = Intent.createChooser(shareIntent, title);

		//Pass CsvGenerate as an extra intent
		Intent customIntent = QrdLib.createIntentForClass(this, CustomCsv.class);
		// Adds a custom entry to the chooser that opens CustomCsv, where the CSV columns and
		// format are chosen.
		shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				new LabeledIntent[] {
					new LabeledIntent(customIntent, QrDroidApplication.getBasePackage(),
							R.string.history_custom, R.drawable.icon_settings)
				});
		
		startActivity(shareIntent); //start sharing action

		//Delete csv file when exiting
		new File(csvFile).deleteOnExit();
	}

	/**
	 * Attempts to save the provided history list to a user-specified directory as a CSV file.
	 * @param items The list of items to be saved to the file.
	 */
	private void saveCsv(final List<HistoryItem> items) {
		saveCsvFile(items, false);
	}

	@SuppressLint("NewApi")
	private void saveCsvFile(final List<HistoryItem> items, boolean showNumber) {
		// The folder is chosen in this order: the folder saved from the last successful save, then
		// the public Downloads folder on API 8 and later, then "/" if nothing usable is found.
		if(exportFolder == null) {
			if(prefs.getString(HISTORY_SAVE_PATH, null) != null) {
				exportFolder = prefs.getString(HISTORY_SAVE_PATH, null);
			} else if(Build.VERSION.SDK_INT >= 8) {
				exportFolder = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			}
		    if(exportFolder == null || exportFolder.trim().length() == 0) {
		    	exportFolder = "/";
		    }
		}
		
		AlertDialog.Builder dialog = Util.createAlertBuilder((Context)this);
		String title;
		
		int n = items.size();
		//Set text depending on batch size
		try {
			// The batch title includes the count; any formatting failure falls back to the plain
			// save title.
			title = showNumber ? getString(R.string.history_batch_save,
					n, getString(n == 1 ? R.string.item : R.string.items)) :
					getString(R.string.history_save);
		} catch(Exception e) {
			Util.logException("Historial", "saveCsv", e);
			title = getString(R.string.history_save);
		}
		
		dialog.setTitle(title);
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.save_history_dialog, null);

		final TextView folderText = (TextView) layout.findViewById(R.id.txt_browse);
		folderText.setText(exportFolder);
		// Runs when the picker accepts a folder. An unwritable choice reopens the picker through
		// isFolderWritable and keeps the old folder.
		DialogInterface.OnClickListener acceptFolder = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Check if folder exists
				if(!isFolderWritable()) {
					return;
				}
				//Use new folder
				exportFolder = folderPicker.getPath();
				folderText.setText(exportFolder);
			}
		};

		// Created anew each time and started at the current export folder.
		folderPicker = new FolderPicker(this, acceptFolder, 0);
		folderPicker.setPath(exportFolder);

		layout.findViewById(R.id.btn_browse).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		folderPicker.show();
			}
		});

		final EditText text = (EditText)layout.findViewById(R.id.nombre_archivo);
		// The default name is the app name, "_" and the date in HistoryItem.alwaysUsFormat, with
		// spaces turned into underscores.
		text.setText((getString(R.string.app_name) + "_" + HistoryItem.alwaysUsFormat.format(new Date()))
				.replace(" ", "_"));
		layout.findViewById(R.id.img_borrar).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				text.setText("");
			}
		});
		dialog.setView(layout);
		dialog.setPositiveButton(getString(R.string.msj_ok_guardar), new DialogInterface.OnClickListener() {
            
			/**
			 * Generate and persist CSV.
			 */
            @Override
			public void onClick(DialogInterface dialog, int whichButton) {
            	//Check if folder exists
				if(!isFolderWritable()) {
					return;
				}
	            String fileName = text.getText().toString();
	        	//Check if filename is valid
	        	if(fileName == null || fileName.trim().length() == 0) {
	        		Util.showToast(Historial.this, getString(R.string.msj_ingresar_archivo_valido), Toast.LENGTH_SHORT);
	            } else {
					// The file is written to exportFolder. generateCsv adds ".csv" and returns the
					// full path, or null on failure.
					String csvFile = generateCsv(items, fileName, exportFolder);
		        	if(csvFile == null) {
						Util.showToast(Historial.this, getString(R.string.remover_error_commit), Toast.LENGTH_LONG);
		        	} else {
		        		//Guardado con éxito
			        	Util.createAlertBuilder((Context)Historial.this).setTitle(R.string.menu_historial)
			        		.setMessage(getString(R.string.historial_guardado_como) + " " + csvFile)
			        		.setPositiveButton(R.string.ok, null).show();
			        	
			        	//Save default folder
			        	prefs.edit().putString(HISTORY_SAVE_PATH, exportFolder).commit();
		        	}
	            }
            }
        });
		
		// The negative button opens the custom CSV screen instead of cancelling.
		dialog.setNegativeButton(getString(R.string.history_custom), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	openCustomCsv();
            }
		});
		dialog.show();
	}

	private boolean isFolderWritable() {
		// With no picker there is no path to check, so the folder counts as not writable.
		if(folderPicker == null) {
			return false;
		}
		File targetFolder = new File(folderPicker.getPath());
		if(!targetFolder.exists() || !targetFolder.canWrite()) {
			//Prompt again
			Util.showToast(Historial.this, R.string.qr_code_dir_not_write, Toast.LENGTH_LONG);
			// An unwritable or missing folder shows a toast and reopens the picker.
			folderPicker.show();
			return false;
		}
		return true;
	}
	
	private String escapeCsvField(String content) {
		// A null field is written as an empty one.
		if(content == null) {
			content = "";
		}
		// A field is quoted when quoting is on in the settings, or when it contains the separator,
		// a newline or a double quote. With quoting off and separator ",", the text a"b becomes
		// "a""b".
		boolean quoted = csvQuoteEnabled;
		if(!quoted) {
			if(content.contains(csvSeparator) || content.contains("\n") || content.contains("\"")) {
				quoted = true;
			}
		}

		// "\r\n" is replaced first so that it becomes a single literal \n. The newline check above
		// ran before this step, so such a field is still quoted.
		if(csvEscapeNewlines) {
			content = content.replace("\r\n", "\\n")
				.replace("\n", "\\n");
		}

		// Inner double quotes are always doubled, quoted or not.
		return (quoted ? "\"" : "") +
				content.replace("\"", "\"\"") + (quoted ? "\"" : "");
	}
	
	/**
	 * <p>Generates a CSV file from the list of history items provided.</p>
	 * <p>The columns, separator and quoting come from the CSV settings.</p>
	 * @param items
	 * @param csvFileName The name of the file, '.csv' is appended to it. If null, a
	 * 					temporary file with a random name is created in a '.tmpqrd' folder,
	 * 					after deleting any other files in that folder.
	 * @param path The folder to save to, or null for the default folder.
	 * @return The path to the generated CSV file.
	 */
	@SuppressLint("NewApi")
	private String generateCsv(final List<HistoryItem> items, String csvFileName, String path) {
		// Every row, the header included, ends with a separator after the last column and then
		// "\r\n". With columns Date and Data, the header row is "Date,Data,\r\n".
		StringBuilder sb = new StringBuilder();
		//Add header, if selected
		if(csvHeader) {
			//Add header
			for(CustomCsv.CsvItem item : csvColumns) {
				sb.append(escapeCsvField(item.getShowAs()))
					.append(csvSeparator);
			}
			sb.append("\r\n");
		}
		
		// Each record is built in its own buffer, so a record that throws part way through is left
		// out instead of leaving a broken row.
		for(HistoryItem item : items) {
			try {
				StringBuilder sbRecord = new StringBuilder();

				//Decide if it should display
				for(CustomCsv.CsvItem column : csvColumns) {
					switch(column.getId()) {
						case 0: //Date
							sbRecord.append(escapeCsvField(item.getFullDate()));
							break;
						case 1: //Data
							sbRecord.append(escapeCsvField(item.data));
							break;
						case 2: //Title
							sbRecord.append(escapeCsvField(item.content));
							break;
						case 3: //Incoming
							// A null Boolean in a column throws here, and that item's record is
							// dropped.
							sbRecord.append(escapeCsvField(item.incoming.toString()));
							break;
						case 4: //Favorite
							sbRecord.append(escapeCsvField(item.favorite.toString()));
							break;
						case 5: //Format
							sbRecord.append(escapeCsvField(item.format.toString()));
							break;
						case 6: //Comment
							sbRecord.append(escapeCsvField(item.comment));
							break;
						// An unknown column id leaves the field empty, but its separator is still
						// written so the columns stay aligned.
						default:
							break;
					}
						
					sbRecord.append(csvSeparator);
				}
				sb.append(sbRecord.append("\r\n"));
			} catch(Exception e) {
				Util.logException("Historial", "generateRecordCSV", e);
			}
		}

		// The buffer is empty only when there is no header and no record could be built.
		if(sb.length() == 0) {
			return null; //Error!
		}

		try {
			//Set values for file names
			String saveDir = path;
			String absName;

			// With no path given, the public Downloads folder is used on API 8 and later, and a
			// configured folder name otherwise.
			if(saveDir == null) {
				if(Build.VERSION.SDK_INT >= 8) {
					//Default to the public downloads folder
					saveDir = Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
				} else {
					//share file, force name to save in default file dir
					saveDir = getString(R.string.config_directorio_omision);
				}
			}

			// Sharing writes a name like the app name, "_" and a random number from 0 to 9999,
			// inside a ".tmpqrd" subfolder. Files left in that folder are deleted first.
			if(csvFileName == null) {
				//share file, force creation of a temporary file
				csvFileName = getString(R.string.app_name) + "_";
				csvFileName += new Random().nextInt(10000);

				saveDir = saveDir + "/.tmpqrd";

				//Delete any pending tmp files
				File saveFolder = new File(saveDir);
				if(saveFolder.isDirectory() && saveFolder.list() != null &&
						saveFolder.list().length > 0) {
					for(final String filename : saveFolder.list()) {
						try {
							// Each file is deleted on its own; a failed deletion is only logged
							// and the loop goes on.
							if(new File(saveDir, filename).delete()) {
								Util.log("Historial", "del: " + filename);
							} else {
								Util.log("Historial", "CAN'T del: " + filename);
							}
						} catch(Exception e) {
						}
					}
				}
			}

			//Calculate CSV name
			absName = Util.sanitizeFileName(csvFileName) + ".csv";

			//Save to absolute path
			return Util.saveFile(sb, saveDir, absName, Build.VERSION.SDK_INT >= 8 ||
					saveDir.startsWith("/"));
		} catch (Exception e) {
			Util.logException("Historial", "generateRecordCSV", e);
			return null; //unable to generate file
		}
	}
	
	//------------------------------------------------------------
	private void updateLocationText(HistoryAdapter.ViewHolder holder) {
		// contentType works as a cache for the resolved place name, so a row bound again skips the
		// geocoder.
		if(holder == null || holder.entry == null) {
			return;
		}
		
		//Use the location name already resolved
		if(holder.entry.contentType != null && holder.entry.contentType.length() > 0) {
			holder.locationText.setText(holder.entry.contentType);
			holder.locationIcon.setVisibility(View.VISIBLE);
		} else if(holder.entry.comment != null && holder.entry.comment.length() != 0
				&& holder.entry.comment.contains(",")) {
			//Attempt to fetch to display location
			Util.executeTask(new LocationLookupTask(holder), new Void[0]);
		} else {
			//no location
			holder.locationText.setText("");
			holder.locationIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onSearchRequested() {
		super.onSearchRequested();
		// Always reports the search as handled, whatever the base class returns.
		return true;
	}
	
	/**
	 * Presents items with the section headers mixed in. Both lists must come from the same
	 * setHistoryList call, or row positions will not match.
	 */
	private class HistoryAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public HistoryAdapter() {
			inflater = Historial.this.inflater;
		}
		
		@Override
		public int getCount() {
			// Rows are items plus headers, for example 3 items and 2 headers give 5 rows.
			return items.size() + sectionHeaders.size();
		}

		@Override
		public Object getItem(int p) {
			// Returns the position itself; rows carry their item through the ViewHolder tag.
			return p;
		}

		@Override
		public long getItemId(int p) {
			return p;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
			// Recycled rows keep their holder, so every field set below must be set again for the
			// new row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.history_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			//Prepare content
	        String headerText = sectionHeaders.get(position);

			// A position listed in sectionHeaders is drawn as a header only, with a transparent
			// background.
			if(headerText != null) { //header
				holder.setHeaderVisible(true);
				holder.categoryText.setText(headerText);
				convertView.setBackgroundColor(getResources().getColor(R.color.transparent));
			} else {
				holder.setHeaderVisible(false);
				//Count the headers shown before this row
				int offset = 0;
				if(sectionHeaders.size() > 0) {
					for(int i=0; i<sectionHeaders.size(); i++) {
						if(position >= sectionHeaders.keyAt(i)) {
							offset ++;
						} else {
							break;
						}
					}
				}
				holder.entry = items.get(position-offset);
				// Check icons follow isSelectionActive and each item's highlighted flag, so
				// recycled rows show the right state.
				if(isSelectionActive()) {
					//Enable Select icon
					holder.checkIcon.setVisibility(View.VISIBLE);

					if(holder.entry.highlighted) {
						holder.checkIcon.setImageResource(R.drawable.ic_vector_check_checked);
					} else {
						holder.checkIcon.setImageResource(R.drawable.ic_vector_check_empty);
					}
				} else {
					holder.checkIcon.setVisibility(View.GONE);
				}
				holder.titleText.setText(holder.entry.content);
				holder.timeText.setText(holder.entry.getTime());
				//Favorite icon
				if(holder.entry.favorite) {
					holder.favIcon.setImageDrawable(favOnDrawable);
				} else {
					holder.favIcon.setImageDrawable(favOffDrawable);
				}
				final ViewHolder current = holder;
				// Tapping the star flips favorite on the entry, saves it through setHistoryBlocked
				// keyed by the data, and swaps the icon.
				holder.favIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						current.entry.favorite = !current.entry.favorite;

						//Save
						pendingTask = QrdLib.setHistoryBlocked(Historial.this,
								current.entry.data, current.entry.favorite);
						
						//Update favorite icon
						current.favIcon.setImageDrawable(current.entry.favorite ? favOnDrawable : favOffDrawable);
					}

				});

				//Color
				if(holder.entry.syncColor != null && holder.entry.syncColor.startsWith("#")) {
					//Set color
					holder.colorIcon.setVisibility(View.VISIBLE);
					((GradientDrawable) holder.colorIcon.getDrawable()).setColor(Color.parseColor(holder.entry.syncColor));

					// A sync alias makes the colour dot show it in a toast. Without one, the
					// listener is cleared so a recycled row keeps no old alias.
					if(holder.entry.syncAlias != null && holder.entry.syncAlias.trim().length() > 0) {
						holder.colorIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Util.showToast(Historial.this,
										getString(R.string.sync_alias_message, current.entry.syncAlias)
									);
							}
						});
					} else {
						holder.colorIcon.setOnClickListener(null);
					}
				} else {
					Util.log("Historial", "Hiding color: " + holder.entry.syncColor);
					holder.colorIcon.setVisibility(View.GONE);
				}
				
				//Update location
				updateLocationText(holder);
				//Add tags (limit to 2 and '+x' for more than 2)
				holder.tagsLayout.removeAllViews();
				addTags(holder, convertView);
				//Background color
				convertView.setBackgroundColor(getResources().getColor(holder.entry.getBackgroundColor()));
			}
			
			return convertView;
        }
		
		private void addTags(ViewHolder holder, final View v) {
			List<TextView> tagOut = new ArrayList<TextView>();

			//Attempt to load tags for item
			final List<TagDatabase.Tag> tags = TagDatabase.getTagsForHistoryItem(Historial.this, holder.entry.title);

			if(tags != null && tags.size() > 0) {
				int i = 0;
				for(final TagDatabase.Tag tag : tags) {
					if(i >= maxTagsShown) {
						break; //done
					}
					//Inflate tag UI
					View tagView;
					// The tag layout depends on whether the item was scanned or generated.
					if(holder.entry.incoming) {
						tagView = inflater.inflate(R.layout.view_default_tag, holder.tagsLayout, false); 
					} else {
						tagView = inflater.inflate(R.layout.view_default_tag_dark, holder.tagsLayout, false); 
					}

					//Save tag to Tag view container
					TextView tagText = (TextView) tagView;
					tagText.setText(TagDatabase.getLocalizedTagName(Historial.this, tag.name));
					
					tagText.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Tapping a chip opens the list filtered by that tag.
							openFavorites(tag.name, tag.id);
						}
					});

					tagOut.add(tagText);
					i++;
				}
				
				holder.tagsLayout.setVisibility(View.VISIBLE);
				for(TextView tagView : tagOut) {
					holder.tagsLayout.addView(tagView);
				}

				// Tags beyond maxTagsShown are counted, so 5 tags give two chips and "+3".
				if(tagOut.size() < tags.size()) {
					holder.plusXText.setVisibility(View.VISIBLE);
					holder.plusXText.setText( "+" + (tags.size()-tagOut.size()));
				} else {
					holder.plusXText.setText("");
				}
			} else {
				holder.tagsLayout.setVisibility(View.GONE);
				holder.plusXText.setVisibility(View.GONE);
			}
		}
	
		/**
		 * One holder per inflated row. entry is replaced on each bind, and header tells the click
		 * handlers to ignore header rows.
		 */
		public class ViewHolder {
			public boolean header;
			public HistoryItem entry;
			public ImageView checkIcon, locationIcon, favIcon, colorIcon;
			public TextView categoryText;
			public TextView titleText, timeText, locationText, plusXText;
			public FlowLayout tagsLayout;
			private View contentView;
	
			public ViewHolder(View v) {
				categoryText = (TextView) v.findViewById(R.id.txt_category);
				checkIcon = (ImageView) v.findViewById(R.id.img_check);
				
				titleText  = (TextView) v.findViewById(R.id.txt_title);
				timeText = (TextView) v.findViewById(R.id.txt_time);
				
				locationText = (TextView) v.findViewById(R.id.txt_location);
				plusXText = (TextView) v.findViewById(R.id.txt_plus_x);
				locationIcon = (ImageView) v.findViewById(R.id.img_location);
				favIcon = (ImageView) v.findViewById(R.id.img_fav);
				colorIcon = (ImageView) v.findViewById(R.id.img_color);
				
				tagsLayout = (FlowLayout) v.findViewById(R.id.lin_tags);

				contentView = v.findViewById(R.id.content);
			}
			
			/**
			 * A header row shows only the category text; an item row shows only the content.
			 */
			public void setHeaderVisible(boolean visible) {
				header = visible;
				categoryText.setVisibility(!visible ? View.GONE : View.VISIBLE);
				contentView.setVisibility(visible ? View.GONE : View.VISIBLE);
			}
		}
	}
	
	/**
	 * Asynchronously fetch the history items from the local database and display them on the list.
	 */
	private class LoadHistoryTask extends AsyncTask<Void, Integer, Void> {
		List<HistoryItem> entries;
		
		@Override
		protected Void doInBackground(Void... disabled) {
			// -10 loads the favorites, any other negative id searches by text, and zero or above
			// loads one tag.
			if(tagFilterId == -10) { //favorites
				entries = QrdLib.getBlockedHistory(Historial.this);
			} else {
				if(tagFilterId < 0) {
					entries = QrdLib.getHistoryByText(Historial.this, searchQuery);
				} else {
					entries = QrdLib.getHistoryWithTag(Historial.this, tagFilterId);
					// The tag filter stays set, so later refreshes of this screen keep it.
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void disabled) {
			// A null result leaves the current list unchanged, and nothing is updated once the
			// activity is finishing.
			if(entries!=null && !isFinishing()) {
				setHistoryList(entries);
			}
		}
    }
	
	private class LocationLookupTask extends AsyncTask<Void, Integer, Void> {
		private String city;
		private HistoryAdapter.ViewHolder holder;
		private HistoryItem entry;
		
		/**
		 * The entry is captured now so onPostExecute can tell whether the holder was reused for
		 * another item in the meantime.
		 */
		public LocationLookupTask(HistoryAdapter.ViewHolder holder) {
			this.holder = holder;
			this.entry = holder.entry;
		}
		
		@Override
		protected Void doInBackground(Void... disabled) {
			try {
				// "lat," splits into one part, so split[1] throws and is caught and logged along
				// with any parse or geocoder failure. Only one address is requested.
				String[] split = entry.comment.split(",");
				if(split[0].length() > 0 && split[1].length() > 0) {
					//Attempt to resolve from coordinates
					double lat = Double.parseDouble(split[0]);
					double lng = Double.parseDouble(split[1]);
					List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
					if(addresses != null && !addresses.isEmpty() && addresses.get(0) != null) {
						//Location found, display it instead of GPS coordinates
						city = getCityName(addresses.get(0));
					}
				}
			} catch(Exception e) {
				Util.logException("Historial", "getCity", e);
			}
			
			return null;
		}
		
		/**
		 * Returns the first non-blank name in the order locality, sub-admin area, admin area,
		 * country, and null if none is set.
		 */
		private String getCityName(Address address) {
			//Check by filter
			if(address.getLocality() != null && address.getLocality().trim().length() > 0) {
				return address.getLocality();
			}
			if(address.getSubAdminArea() != null && address.getSubAdminArea().trim().length() > 0) {
				return address.getSubAdminArea();
			}
			if(address.getAdminArea() != null && address.getAdminArea().trim().length() > 0) {
				return address.getAdminArea();
			}
			if(address.getCountryName() != null && address.getCountryName().trim().length() > 0) {
				return address.getCountryName();
			}
			//No known location names found
			return null;
		}
		
		@Override
		protected void onPostExecute(Void disabled) {
			if(Historial.this.isFinishing()) {
				return;
			}
			if(city != null) {
				// The found name is stored on the entry so later binds show it without a lookup.
				// With no name, contentType stays null and a later bind tries again.
				entry.contentType = city;
			} else {
				entry.contentType = null;
			}
			// If the holder now shows another item, its views are left alone; only the entry keeps
			// the result.
			if(holder.entry != entry) {
				return;
			}
			// Without a place name, the raw coordinates from the comment are shown.
			holder.locationText.setText(city != null ? city : entry.comment);
			holder.locationText.setVisibility(View.VISIBLE);
			holder.locationIcon.setVisibility(View.VISIBLE);
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		Util.log("History", "onResume INI");
		// Set on every resume so forceUpdate reaches the screen now in front.
		instance = this;
		
		//Set sort order
		HistoryItem.sortField = prefs.getInt(SORT_CRITERIA, HistoryItem.sortField);
		HistoryItem.sortDescending = prefs.getBoolean(SORT_INVERSE, false);

		if(finishOnResume) {
			//Only when searching
			if(searchQuery.trim().length() > 0) {
				try {
					this.finish();
				} catch(Throwable t) {
					//ignore
				}
				return;
			} else {
				finishOnResume = false;
			}
		}

		//Load CSV settings
		loadCsvSettings();
		Util.log("History", "onResume END");
	}
	
	/**
	 * Loads app preferences for the CSV item selection.
	 */
	private void loadCsvSettings() {
		//Load columns
		csvColumns = CustomCsv.loadItems(prefs, this, false);
		// Defaults: "," separator, header row on, quoting on, newline escaping off.
		csvSeparator = prefs.getString(CustomCsv.PREF_SEPARATOR, ",");
		csvHeader = prefs.getBoolean(CustomCsv.PREF_HEADER, true);
		csvQuoteEnabled = prefs.getBoolean(CustomCsv.PREF_QUOTE, true);
		csvEscapeNewlines = prefs.getBoolean(CustomCsv.PREF_REMOVE_NL, false);
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
    protected void onDestroy() {
		// Cleared only if it still points to this activity.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	
	//------------------------------------------------------------
	// PUBLIC FUNCTIONS
    //------------------------------------------------------------
	/**
	 * Opens the screen that matches the type of the provided content.
	 * @param caller The activity calling to this function.
	 * @param content Content to display.
	 */
	public static void openScanResult(Activity caller, String content) {
		// The text is wrapped as a QR_CODE Result with no raw bytes or points, and the factory
		// picks a handler. Each branch then casts that handler to the matching result class and
		// opens the screen for the parsed type, marked for internal use.
		ResultHandler result = ResultHandlerFactory.makeResultHandler(caller, new Result(content, null, null, BarcodeFormat.QR_CODE));
		final ParsedResultType type = result.getType();

		if(type.equals(ParsedResultType.ADDRESSBOOK)) {
			Intent openContact = QrdLib.createIntentForClass(caller, DeContacto.class);
			openContact.putExtra(DeContacto.contactResultExtra, content);
			openContact.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
			caller.startActivity(openContact);
		}  else if(type.equals(ParsedResultType.CALENDAR)) {
			Intent openEvent = QrdLib.createIntentForClass(caller, CalendarActivity.class);
			openEvent.putExtra(CalendarActivity.EXTRA_CALENDAR_EVENT, content);
			openEvent.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
			caller.startActivity(openEvent);
		}  else if(type.equals(ParsedResultType.EMAIL_ADDRESS)) {
			EmailAddressParsedResult email = (EmailAddressParsedResult)((EmailResult)result).getResult();
			
			Intent openEvent = QrdLib.createIntentForClass(caller, Correo.class);
			openEvent.putExtra(Correo.EXTRA_SUBJECT, email.getSubject());
			openEvent.putExtra(Correo.EXTRA_MAIL, email.getEmailAddress());
			openEvent.putExtra(Correo.EXTRA_BODY, email.getBody());
			openEvent.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
			caller.startActivity(openEvent);
		} else if(type.equals(ParsedResultType.GEO)) {
			GeoParsedResult geoResult = (GeoParsedResult)((GeoResult)result).getResult();
			
			Intent openGeo = QrdLib.createIntentForClass(caller, Geo.class);
			openGeo.putExtra(Geo.EXTRA_LATITUDE, String.valueOf(geoResult.getLatitude()));
			openGeo.putExtra(Geo.EXTRA_LONGITUDE, String.valueOf(geoResult.getLongitude()));
			openGeo.putExtra(Geo.EXTRA_QUERY, geoResult.getQuery());
			openGeo.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
			caller.startActivity(openGeo);
        } else if(type.equals(ParsedResultType.SMS)) {
			SMSParsedResult smsResult = (SMSParsedResult)((SmsResult)result).getResult();
			
			Intent openSms = QrdLib.createIntentForClass(caller, Sms.class);
			// Only the first SMS number is passed, and none if the list is empty.
			if(smsResult.getNumbers()!=null && smsResult.getNumbers().length > 0) {
				openSms.putExtra(Sms.EXTRA_NUMBER, smsResult.getNumbers()[0]);
			}

			openSms.putExtra(Sms.EXTRA_MESSAGE, smsResult.getBody());
			openSms.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
			caller.startActivity(openSms);
        } else if(type.equals(ParsedResultType.TEL)) {
			Intent openText = QrdLib.createIntentForClass(caller, TextoLibre.class);
			openText.putExtra(TextoLibre.DATO_CODIFICAR_KEY, result.getDisplayContents());
			// A phone number opens the free-text screen with the "tel:" type.
			openText.putExtra(TextoLibre.TIPO_DATO_KEY, "tel:");
			openText.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
			caller.startActivity(openText);
        } else if(type.equals(ParsedResultType.URI)) {
        	URIParsedResult urlResult = (URIParsedResult)((ResultFormatter)result).getResult();

			Intent openText = QrdLib.createIntentForClass(caller, TextoLibre.class);
			openText.putExtra(TextoLibre.DATO_CODIFICAR_KEY, urlResult.getURI());
			openText.putExtra(TextoLibre.TIPO_DATO_KEY, "http://");
			openText.putExtra(TextoLibre.TITULO_URL_KEY, urlResult.getTitle());
			openText.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
			caller.startActivity(openText);
        } else if(type.equals(ParsedResultType.WIFI)) {
			WifiParsedResult wifiResult = (WifiParsedResult)((WifiResult)result).getResult();
			
			Intent intentWifi = QrdLib.createIntentForClass(caller, WiFi.class);
			intentWifi.putExtra(WiFi.EXTRA_SSID, wifiResult.getSsid());
			// A missing WiFi password is sent as an empty string.
			intentWifi.putExtra(WiFi.EXTRA_PASSWORD, wifiResult.getPassword() == null ? "" : wifiResult.getPassword());
			intentWifi.putExtra(WiFi.EXTRA_TYPE, wifiResult.getNetworkEncryption());
			intentWifi.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
			caller.startActivity(intentWifi);
		} else { //Normal Text
			Intent openText = QrdLib.createIntentForClass(caller, TextoLibre.class);
			openText.putExtra(TextoLibre.DATO_CODIFICAR_KEY,
					LeerQr.unescapeText(result.getDisplayContents().toString()));
			openText.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
			caller.startActivity(openText);
		}
	}
}

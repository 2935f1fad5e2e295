/*
 * Lets the user choose, rename and reorder the columns of the CSV history export, and set the
 * separator, header, quoting and newline options. Each option change is written to
 * `SharedPreferences` at once. Each column is a `CsvItem` stored as JSON under the prefix plus an
 * index, and the list is saved in `onPause`. `loadItems` is static, so other code can read the
 * same settings. With `allColumns` false it returns only the selected columns, in saved order. The
 * drag-sort list view reorders items through `moveItem`, and `ColumnAdapter` edits the shared
 * `items` list directly.
 */
package la.droid.qr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import la.droid.qr.comun.HtmlEscaper;
import la.droid.qr.comun.Util;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

/**
 * Activity para modificar el orden y opciones de las columnas de la exportación
 * CSV
 */
@SuppressWarnings("ConstantConditions")
public class CustomCsv extends QrDroidLista {
	/**
	 * The index into this array is each column's `id`. Saved JSON finds its title through that
	 * index, so reordering or inserting entries would remap already-saved columns.
	 */
	private static final int[] COLUMN_TITLES = { R.string.history_column_date,
			R.string.history_column_content, R.string.history_column_visible,
			R.string.history_column_scanned, R.string.tab_menu_fav,
			R.string.history_column_code_type, R.string.menu_ubicacion };

	private static final String PREFS_PREFIX = QrDroidApplication.getBasePackage()
			+ ".csv_column.";
	public static final String PREF_SEPARATOR = PREFS_PREFIX + "separator";
	public static final String PREF_HEADER = PREFS_PREFIX + "header";
	public static final String PREF_QUOTE = PREFS_PREFIX + "quote";
	public static final String PREF_REMOVE_NL = PREFS_PREFIX + "remove_nl";

	private List<CsvItem> items;
	private ColumnAdapter adapter;
	private SharedPreferences prefs = null;
	private String separator = "";
	private Spinner spinner;
	private CheckBox headerCheck;
	private boolean headerEnabled;
	private CheckBox quoteCheck;
	private boolean quoteEnabled;
	private CheckBox removeNlCheck;
	private boolean removeNlEnabled;
	private DragSortListView listView;
	private DragSortController dragController;
	/**
	 * Public drag and remove settings, read only when the view is set up: `mDragEnabled` at 403
	 * and the others in `createDragController`.
	 */
	public int mDragMode = 0;
	public boolean mSortEnabled = false;
	public int mDragSortMode = 1;
	public boolean mRemoveEnabled = true;
	public boolean mDragEnabled = true;
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			adapter.moveItem(from, to);
		}
	};

	@Override
	@SuppressWarnings("ConstantConditions")
	public void onCreate(Bundle state) {
		showAds = false;
		super.onCreate(state);
		Util.notifyActivity(this);
		Util.trackScreen("CustomCSV");
		setContentView(R.layout.csv_custom_list);
		QrdLib.onActivityReady(this);
		setTitle(R.string.history_custom);

		spinner = (Spinner) findViewById(R.id.spin_separator);
		// The spinner shows `TAB` for the tab character, so the value is turned into `\t` before
		// it is saved. The restore loop at 417 turns it back the same way.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				separator = (String) spinner.getItemAtPosition(position);
				if ("TAB".equals(separator))
					separator = "\t";
				prefs.edit().putString(PREF_SEPARATOR, separator).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		headerCheck = (CheckBox) findViewById(R.id.chk_header);
		headerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				headerEnabled = b;
				prefs.edit().putBoolean(PREF_HEADER, headerEnabled).commit();
			}
		});

		quoteCheck = (CheckBox) findViewById(R.id.chk_quote);
		quoteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				quoteEnabled = b;
				prefs.edit().putBoolean(PREF_QUOTE, quoteEnabled).commit();
			}
		});
		removeNlCheck = (CheckBox) findViewById(R.id.chk_remove_nl);
		removeNlCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				removeNlEnabled = b;
				prefs.edit().putBoolean(PREF_REMOVE_NL, removeNlEnabled).commit();
			}
		});


		// `prefs` is assigned only here. The selection and check calls at 423–429 run after it
		// because they can fire the listeners above, which write to `prefs`.
		prefs = getSharedPreferences(QrdLib.prefsName, MODE_PRIVATE);

		listView = (DragSortListView) getListView();

		dragController = createDragController(listView);
		listView.setFloatViewManager(dragController);
		listView.setOnTouchListener(dragController);
		listView.setDragEnabled(mDragEnabled);

		listView = (DragSortListView) getListView();
		listView.setDropListener(onDrop);

		// The items are loaded, and the adapter made, only when `items` is still null.
		if (items == null) {
			items = loadItems(prefs, this, true);
			adapter = new ColumnAdapter();
			setListAdapter(adapter);
		}

		String[] sepArr = getResources().getStringArray(R.array.pref_csv_separator);
		String sep = prefs.getString(PREF_SEPARATOR, ",");

		for (int i = 0; i < sepArr.length; i++) {
			String s = sepArr[i];
			if ("TAB".equals(s)) {
				s = "\t";
			}
			if (s.equals(sep)) {
				spinner.setSelection(i);
				break;
			}
		}
		// The defaults apply when a key is missing: quoting on, header on, newline removal off.
		quoteCheck.setChecked(prefs.getBoolean(PREF_QUOTE, true));
		headerCheck.setChecked(prefs.getBoolean(PREF_HEADER, true));
		removeNlCheck.setChecked(prefs.getBoolean(PREF_REMOVE_NL, false));

	}


	/**
	 * The presence of key `PREFS_PREFIX + "0"` marks whether columns were ever saved. Without it,
	 * default items are built from `COLUMN_TITLES` in order, all selected. Otherwise, index `i` is
	 * read back in saved list order. The title is taken from the current language, and `showAs` is
	 * rebuilt from it unless the user set a custom name. With `allColumns` false, unselected
	 * columns are left out.
	 */
	public static List<CsvItem> loadItems(SharedPreferences shp, Context context, boolean allColumns) {
		List<CsvItem> list = new ArrayList<CustomCsv.CsvItem>();
		Gson gson = new Gson();
		if (!shp.contains(PREFS_PREFIX + "0")) {
			// Applied before reading the string resources, so the default titles and keys are in
			// the app's chosen language.
			QrdLib.applyLanguage(context, false);
			CsvItem item;

			for (int i = 0; i < COLUMN_TITLES.length; i++) {
				String title = context.getString(COLUMN_TITLES[i]);
				String value = toColumnKey(title);
				item = new CsvItem();
				item.setId(i);
				// The index is stored as titleResId rather than a resource id, so the saved value
				// is 0 for the first column and small numbers for the rest. The load path takes
				// the title from the column's id, as resource ids change between builds.
				item.setTitleResId(i);
				item.setTitle2(title);
				item.setShowAs(value);
				item.setSelected(true);
				item.setPosition(i);
				list.add(item);
			}
		} else {
			for (int i = 0; i < COLUMN_TITLES.length; i++) {
				Util.log("CustomCSV", "loadCsvList " + i + ": " + shp.getString(PREFS_PREFIX + i, null));
				CsvItem item = gson.fromJson(shp.getString(PREFS_PREFIX + i, null), CustomCsv.CsvItem.class);
				//noinspection ConstantConditions
				item.setTitleResId(COLUMN_TITLES[item.getId()]);
				String title;
				try {
					title = context.getString(item.getTitleResId());
				} catch (Exception ignored) {
					item.setTitleResId(COLUMN_TITLES[item.getId()]);
					title = context.getString(COLUMN_TITLES[item.getId()]);
				}
				String showAs = toColumnKey(title);
				item.setTitle2(title);
				if (!item.isShowAsModified())
					item.setShowAs(showAs);
				if (allColumns || item.selected)
					list.add(item);
			}
		}
		return list;
	}

	/**
	 * Upper-cases with `Locale.US` so the result does not depend on device-specific case rules,
	 * and replaces spaces with underscores before escaping. For example, a title `Code type`
	 * becomes `CODE_TYPE`.
	 */
	private static String toColumnKey(String title) {
		return HtmlEscaper.escape(title.toUpperCase(Locale.US).replace(" ", "_"));
	}

	/**
	 * Writes the items in their current list order. Slot `i` holds the item now at position `i`,
	 * which may have a different `id`, so `loadItems` gets the user's order back by reading the
	 * slots in sequence.
	 */
	private void saveItems() {
		Gson gson = new Gson();
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < COLUMN_TITLES.length; i++) {
			editor.putString(PREFS_PREFIX + i, gson.toJson(items.get(i)));
			Util.log("CustomCsv", "saveCsvList: " + gson.toJson(items.get(i)));
		}
		editor.commit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveItems();
	}

	public DragSortController createDragController(DragSortListView listView) {
		DragSortController controller = new DragSortController(listView);

		controller.setDragHandleId(R.id.drag_handle);
		controller.setClickRemoveId(R.id.click_remove);
		controller.setSortEnabled(mSortEnabled);
		controller.setRemoveEnabled(mRemoveEnabled);
		controller.setDragInitMode(mDragMode);
		controller.setRemoveMode(mDragSortMode);
		controller.setBackgroundColor(Color.parseColor("#80EE81"));

		return controller;
	}

	private class ColumnAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public ColumnAdapter() {
			super();
			inflater = LayoutInflater.from(CustomCsv.this);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return items.get(position).getId();
		}

		/**
		 * The row tag is a `CsvItem` used only as a view holder. Its setters copy the data item's
		 * values into the row's views, while changes are written straight into `items` at
		 * `position`.
		 */
		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			final CsvItem current;
			if (view != null && view.getTag() != null && view.getTag() instanceof CsvItem) {
				current = (CsvItem) view.getTag();
			} else {
				view = inflater.inflate(R.layout.csv_custom_list_item, viewGroup, false);
				current = new CsvItem();
				current.checkBox = (CheckBox) view.findViewById(R.id.chk_selected);
				current.titleView = (TextView) view.findViewById(R.id.title);
				current.showAsView = (TextView) view.findViewById(R.id.show_as);
				current.clickView = view.findViewById(R.id.view_click);
				view.setTag(current);
			}
			CsvItem item = items.get(position);
			// A recycled row still carries the listener of its previous position
			current.checkBox.setOnCheckedChangeListener(null);
			current.setSelected(item.isSelected());
			current.setShowAs(item.getShowAs());
			current.setShowAsModified(item.isShowAsModified());
			current.setTitle2(item.getTitle());
			current.setId(item.getId());
			current.setPosition(item.getPosition());
			current.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					// This sets the fields directly rather than through `setSelected`, which would
					// call `setChecked` on the box again.
					current.selected = b;
					items.get(position).selected = b;
				}
			});
			current.clickView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = Util.createAlertBuilder((Context) CustomCsv.this);
					builder.setTitle(getString(R.string.csv_show_as, current.title));
					LinearLayout alert = (LinearLayout) inflater.inflate(R.layout.alert_guardar, null);
					final EditText nombre = (EditText) alert.findViewById(R.id.nombre_archivo);
					nombre.setText(current.getShowAs());
					alert.findViewById(R.id.img_borrar).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							nombre.setText("");
						}
					});
					alert.findViewById(R.id.tipo_archivo).setVisibility(View.GONE);
					builder.setView(alert);
					builder.setNegativeButton(R.string.cancelar, null);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// The new name is trimmed and escaped, and an empty result leaves the
							// name unchanged. The flag is set only when the name differs from the
							// default key. For example, typing `DATE` for a column titled `Date`
							// clears the flag, so later loads rebuild the name from the localized
							// title.
							String showAs = nombre.getText().toString().trim();
							showAs = HtmlEscaper.escape(showAs);
							if (showAs.length() > 0) {
								current.setShowAs(showAs);
								current.setShowAsModified(!showAs.equals(toColumnKey(current.getTitle())));
								Util.log("CustomCsv", "CustomShowAs: " + current.isShowAsModified()
										+ " / " + showAs + " vs " + toColumnKey(current.getTitle()));
								items.get(position).setShowAs(showAs);
								items.get(position).setShowAsModified(current.isShowAsModified());
							}
						}
					});
					builder.show();
				}
			});
			return view;
		}

		/**
		 * Swaps the stored positions of the two items, then sorts by position. For example, with
		 * A, B, C, D at 0–3, moving from 0 to 2 gives C, B, A, D.
		 */
		public void moveItem(int from, int to) {
			if (from == to)
				return;
			int toPos = items.get(to).getPosition();
			items.get(to).setPosition(items.get(from).getPosition());
			items.get(from).setPosition(toPos);
			Collections.sort(items);
			notifyDataSetChanged();
		}
	}

	/**
	 * JSON form of a column. The short `SerializedName` keys are what is stored in preferences,
	 * and the `transient` view references are skipped by Gson. When the views are set, the setters
	 * also update the row UI.
	 */
	public static class CsvItem implements Serializable, Comparable {
		@SerializedName("i")
		private int id;
		@SerializedName("t")
		private String title;
		@SerializedName("ti")
		private int titleResId;
		@SerializedName("s")
		private String showAs;
		@SerializedName("c")
		private boolean selected;
		@SerializedName("o")
		public Integer position;
		@SerializedName("x")
		private boolean showAsModified = false;

		private transient TextView titleView;
		private transient TextView showAsView;
		private transient CheckBox checkBox;
		private transient View clickView;

		public CsvItem() {
			titleResId = 0;
		}

		/**
		 * Items sort only by `position`, which `Collections.sort` in `moveItem` relies on.
		 */
		@Override
		public int compareTo(Object another) {
			CsvItem other = (CsvItem) another;
			return compareByPosition(other);
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public Integer getPosition() {
			return position;
		}

		public void setPosition(Integer position) {
			this.position = position;
		}

		public String getShowAs() {
			return showAs;
		}

		/**
		 * Shown in quotes in the row, for example `"DATE"`.
		 */
		public void setShowAs(String showAs) {
			this.showAs = showAs;
			if (showAsView != null) {
				showAsView.setText("\"" + showAs + "\"");
			}
		}

		public boolean isShowAsModified() {
			return showAsModified;
		}

		public void setShowAsModified(boolean showAsModified) {
			this.showAsModified = showAsModified;
		}

		public String getTitle() {
			return title;
		}

		/**
		 * `title` is also what `toColumnKey` uses to decide whether a custom name differs from the
		 * default.
		 */
		public void setTitle2(String title) {
			this.title = title;
			if (titleView != null) {
				titleView.setText(title);
			}
		}

		public boolean isSelected() {
			return selected;
		}

		public int getTitleResId() {
			return titleResId;
		}

		public void setTitleResId(int titleResId) {
			this.titleResId = titleResId;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
			if (checkBox != null) {
				checkBox.setChecked(selected);
			}
		}

		public int compareByPosition(CsvItem another) {
			return position.compareTo(another.position);
		}
	}


}

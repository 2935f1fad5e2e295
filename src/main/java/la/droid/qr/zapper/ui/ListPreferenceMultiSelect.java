package la.droid.qr.zapper.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import la.droid.qr.comun.Util;

/**
 * Multi-choice list. Its value is the checked entry values joined by separator, stored under
 * getKey() in the default shared preferences. Checking a and c stores a + separator + c.
 */
public class ListPreferenceMultiSelect extends ListPreference {

	private boolean[] checkedStates;

	private SharedPreferences preferences;
	private int minSelections = 0;
	private String summaryMessage = "";

	private String savedValue;

	/*
	 * Constructor que hereda de Preference Lee los valores iniciales de las
	 * entries.
	 */
	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
		// One flag per entry. setEntries resizes it, and the check in onPrepareDialogBuilder
		// requires entries and entryValues to be the same length.
		checkedStates = new boolean[getEntries().length];
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/*
	 * Override que al setear las entries resetea las marcas.
	 */
	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
		checkedStates = new boolean[entries.length];
	}

	/*
	 * Define las marcas segun los valores seteados previamente Usa el parent
	 * prepareDialog pero usando Multiple Choice
	 * 
	 * @see
	 * android.preference.ListPreference#onPrepareDialogBuilder(android.app.AlertDialog
	 * .Builder)
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		// Each time the dialog opens, the value is reloaded from preferences and kept in
		// savedValue, so a cancel can restore it.
		String savedString = preferences.getString(getKey(), null);

		Util.log("ListPreferenceMultiSelect", "onPrepareDialogBuilder: "
				+ savedString);

		// Set initial value
		setValue(savedString);
		this.savedValue = savedString;

		final CharSequence[] entries = getEntries();
		final CharSequence[] entryValues = getEntryValues();

		if (entries == null || entryValues == null
				|| entries.length != entryValues.length) {
			throw new IllegalStateException("ListPreference requires an "
					+ "entries array and an entryValues array which are both "
					+ "the same length");
		}

		// Must come after setValue above, because the checks are rebuilt from getValue().
		restoreCheckedStates();

		builder.setMultiChoiceItems(entries, checkedStates,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						checkedStates[which] = isChecked;
					}
				});
	}

	/**
	 * Obtiene los valores seleccionados como un array de String[]
	 */
	public String[] getSelectedValues() {
		return splitValues(getValue());
	}

	/**
	 * An entry value containing this string would be split apart by splitValues.
	 */
	private final static String separator = "OV=I=XseparatorX=I=VO";

	public static String[] splitValues(CharSequence cs) {
		if (cs == null || "".equals(cs)) {
			return new String[0];
		}
		// Null or empty gives an empty array. Any other value must be a String, or the cast throws
		// ClassCastException.
		return ((String) cs).split(separator);
	}

	/**
	 * Setea el check de los valores guardados
	 */
	private void restoreCheckedStates() {
		CharSequence[] entryValues = getEntryValues();
		int i;

		for (i = 0; i < entryValues.length; i++) {
			checkedStates[i] = false;
		}

		String[] selectedValues = splitValues(getValue());

		if (selectedValues != null) {
			for (i = 0; i < selectedValues.length; i++) {
				// Saved parts are trimmed before comparing, so a saved " a" checks the entry "a".
				String selected = selectedValues[i].trim();
				for (int j = 0; j < entryValues.length; j++) {
					CharSequence entry = entryValues[j];
					if (entry != null && entry.equals(selected)) {
						checkedStates[j] = true;
					}
				}
			}
		}
	}

	/**
	 * Al salir del dialog, setea el nuevo listpreference, y fuerza los
	 * cambios.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {

		if (!positiveResult) {

			Util.log("ListPreferenceMultiSelect", "onDialogClosed canceled");

			// Cancel restores the value held when the dialog opened and writes it back to
			// preferences.
			revertValue();

			return;
		}

		CharSequence[] entryValues = getEntryValues();

		if (positiveResult && entryValues != null) {
			StringBuffer value = new StringBuffer();

			for (int i = 0; i < entryValues.length; i++) {
				if (checkedStates[i]) {

					value.append(entryValues[i]).append(separator);

				}
			}

			// The listener receives the joined text with the trailing separator still attached. If
			// it returns false, the value is left unchanged.
			if (callChangeListener(value)) {
				String val = value.toString();
				if (val.length() > 0) {
					// Strips the trailing separator. With nothing checked, val stays empty.
					val = val.substring(0, val.length() - separator.length());
				}
				setValue(val);
			}
		}

		// Si hay mas de minSelections valores, avisa y vuelve a mostrar el dialogo.
		String[] store_stores = getSelectedValues();
		Util.log("ListPreferenceMultiSelect",
				"store_stores: "
						+ (store_stores == null ? "null" : store_stores.length));
		// More than minSelections values (more than 0 by default, so any selection) shows
		// summaryMessage and reopens the dialog. Reopening runs onPrepareDialogBuilder, which
		// overwrites savedValue, so savedValue is put back afterwards.
		if (store_stores != null && store_stores.length > minSelections) {
			Util.showMessage(getContext(), summaryMessage);

			String savedValue = this.savedValue;
			showDialogNow();
			this.savedValue = savedValue;
			return;
		}

		// Reached only when the count is within minSelections. Updates savedValue and commits the
		// value.
		persistValue();

	}

	private void persistValue() {
		this.savedValue = getValue();
		preferences.edit().putString(getKey(), getValue()).commit();
	}

	private void revertValue() {
		setValue(savedValue);
		preferences.edit().putString(getKey(), savedValue).commit();
	}

	/**
	 * Overrides del inherit Preference, para que no interfiera con el contenido del multiselect
	 */

	@Override
	public int findIndexOfValue(String value) {
		// Compares value against the display entries, not the entry values. Returns -1 for a null
		// or blank value, or when there are no entries.
		if (value != null && value.trim().length() != 0
				&& getEntries() != null
				&& getEntries().length != 0) {
			CharSequence[] entryValues = getEntries();
			int i = 0;

			for (CharSequence entry : entryValues) {
				if (value.equals(entry)) {
					return i;
				}
				i++;
			}
		}
		return -1;
	}

	/** More than max checked values shows message and keeps the dialog open. */
	public void setMaxSelection(int max, String message) {
		this.minSelections = max;
		this.summaryMessage = message;
	}

	/** Checks the given entry values and stores them. */
	public void setSelectedValues(java.util.List<String> values) {
		StringBuilder value = new StringBuilder();
		for (String v : values) {
			if (value.length() > 0) {
				value.append(separator);
			}
			value.append(v);
		}
		setValue(value.toString());
		persistValue();
	}

	public void showDialogNow() {
		// A null saved state opens the dialog fresh.
		super.showDialog(null);
	}

}

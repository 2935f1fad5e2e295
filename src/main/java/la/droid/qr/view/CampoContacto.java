/*
 * A contact form field that holds a label and a growing list of FilaContacto rows, each holding
 * one editable value. The constructor inflates the layout, picks a FieldConfig from the numeric
 * "nombre" XML attribute, and adds one empty row; addRow then either fills that first row or
 * appends new ones. Clicking the label adds a row when the config allows it, and clicking a row
 * removes it through removeRow. Email fields check their text when a row loses focus and show an
 * error in the label.
 */
package la.droid.qr.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import la.droid.qr.R;
import la.droid.qr.comun.Util;

public class CampoContacto extends LinearLayout implements View.OnClickListener {

	public List<FilaContacto> fieldRows = new ArrayList<FilaContacto>();

	public LinearLayout rowContainer;
	public android.widget.TextView label;

	public CampoContacto(Context context) {
		this(context, null);
	}

	/**
	 * Without a "nombre" attribute the field keeps the default config.
	 */
	public CampoContacto(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.campo_contacto, this);

		rowContainer = (LinearLayout) findViewById(R.id.linear_filas);
		label = (android.widget.TextView) findViewById(R.id.txt_label);

		// Without attributes the label also gets no click listener, since that listener is only
		// attached in readAttributes, so such a field cannot grow from a label click.
		if (attrs != null) {
			readAttributes(attrs);
		} else {
			setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		// Every field starts with exactly one empty row, which the first non-null addRow call
		// fills.
		addRow(null);
	}

	/**
	 * Field initializers run right after the super call, so this flag is true before the
	 * constructor body adds the first row.
	 */
	private boolean initialPending = true;

	/**
	 * Example: after construction, addRow("a") fills the initial row and addRow("b") appends a
	 * second, leaving rows "a" and "b" rather than an empty row plus two. If a label click already
	 * added a row, the flag stays set and text is appended instead.
	 */
	public void addRow(CharSequence text) {

		// The first value fills the initial empty row instead of adding a new one
		if (text != null && fieldRows.size() == 1 && initialPending) {
			initialPending = false;
			fieldRows.get(0).valueField.setText(text);
			return;
		}

		final FilaContacto row = new FilaContacto(getContext(), fieldConfig.required);
		// Setting owner lets the row remove itself from this field when it is clicked.
		row.owner = this;
		// The label text and enabled state are re-applied on every new row.
		label.setText(fieldConfig.labelRes);
		// When required is false the label is disabled, and readAttributes gives it no click
		// listener, so it cannot add rows.
		if (!fieldConfig.required) { label.setEnabled(false); }
		row.valueField.setHint(fieldConfig.labelRes);
		row.valueField.setInputType(fieldConfig.inputType);

		if (text != null) { row.valueField.setText(text); }

		row.valueField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus loss, non-empty text that Util.isEmail rejects turns the shared label
				// into an error message; valid or empty text restores the normal colour and label.
				if (fieldConfig.email) {
					if (!hasFocus) {
						String email = row.valueField.getText().toString().trim();
						Util.log("CampoContacto", "OnFocusChangeListener Email " + email);
						if (email.length() > 0 && !Util.isEmail(email)) {
							Util.log("CampoContacto", "OnFocusChangeListener Email INVALID " + email);
							label.setTextColor(getResources().getColor(R.color.errorText));
							label.setText(R.string.invalid_email);
						} else {
							Util.log("CampoContacto", "OnFocusChangeListener Email VALID");
							label.setTextColor(getResources().getColorStateList(R.color.ic_color_contact_text));
							label.setText(fieldConfig.labelRes);
						}
					}
				}
				// The label is shared by all rows, so it reflects whichever row last gained or
				// lost focus.
				label.setSelected(hasFocus);

			}
		});

		fieldRows.add(row);
		rowContainer.addView(row);


	}

	/**
	 * This initializer also runs before the constructor body, so readAttributes and addRow always
	 * see a config; -1 selects the default case.
	 */
	public FieldConfig fieldConfig = configFor(-1);

	/**
	 * Scans raw attribute names rather than a styleable, so only an attribute named exactly
	 * "nombre" counts, and its value goes through Util.parseDigits to pick the config.
	 */
	private void readAttributes(AttributeSet attrs) {
		for (int i = 0; i <  attrs.getAttributeCount(); i++) {
			String name =  attrs.getAttributeName(i);
			String value =  attrs.getAttributeValue(i);
			if ("nombre".equals(name)) {
				fieldConfig = configFor(Util.parseDigits(value));
			}
		}

		if (fieldConfig.required) {
			label.setOnClickListener(this);
		}
	}

	/**
	 * Ids 0 to 7 select a label, keyboard type and flags; any other id, including the -1 default,
	 * falls back to the app name label with plain text input. Only id 4 turns on the email check,
	 * and only ids 0 and 1 are not required.
	 */
	private FieldConfig configFor(int id) {
		switch (id) {
		case 0:
			return new FieldConfig(R.string.furigana, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, false, false);
		case 1:
			return new FieldConfig(R.string.contacto_nombre, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, false, false);
		case 2:
			return new FieldConfig(R.string.contacto_compania, InputType.TYPE_CLASS_TEXT, true, false);
		case 3:
			return new FieldConfig(R.string.contacto_telefono, InputType.TYPE_CLASS_PHONE, true, false);
		case 4:
			return new FieldConfig(R.string.contacto_correo, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, true, true);
		case 5:
			return new FieldConfig(R.string.contacto_direccion, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, true, false);
		case 6:
			return new FieldConfig(R.string.contacto_web, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, true, false);
		case 7:
			return new FieldConfig(R.string.contacto_nota, InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT, true, false);
		default:
			return new FieldConfig(R.string.app_name, InputType.TYPE_CLASS_TEXT, true, false);
		}

	}

	/**
	 * Sets the hint, not the text, on existing rows only; rows added later still take the config
	 * label as their hint.
	 */
	public void setName(CharSequence text) {
		if (!fieldRows.isEmpty()) {
			for (FilaContacto rowContact : fieldRows) {
				rowContact.valueField.setHint(text);
			}
		}
	}

	/**
	 * Returns the first row's hint, or an empty string once every row has been removed.
	 */
	public CharSequence getName() {
		if (fieldRows.isEmpty()) {
			return "";
		} else {
			return fieldRows.get(0).valueField.getHint();
		}
	}

	/**
	 * Per-field settings: label string resource, input type flags, whether a label click adds
	 * rows, and whether to check email on focus loss.
	 */
	private class FieldConfig {
		int labelRes;
		int inputType;
		boolean required;
		boolean email;
		public FieldConfig(int labelRes, int inputType, boolean required, boolean email) {
			this.labelRes = labelRes;
			this.inputType = inputType;
			this.required = required;
			this.email = email;
		}
	}

	/**
	 * Removes the row from both the layout and the list; removing the last row leaves the field
	 * with no rows.
	 */
	public void removeRow(FilaContacto rowContact) {
		rowContainer.removeView(rowContact);
		fieldRows.remove(rowContact);

	}

	/**
	 * Registered only on the label, so each label click appends an empty row.
	 */
	@Override
	public void onClick(View v) {
		addRow(null);
	}

}

/*
 * One value row of a contact field: an inflated EditText that asks its owning CampoContacto to
 * remove it when the row itself is clicked. toString returns the typed text.
 */
package la.droid.qr.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import la.droid.qr.R;

public class FilaContacto extends LinearLayout implements View.OnClickListener {

	public CampoContacto owner = null;
	public EditText valueField;

	public FilaContacto(Context context, boolean required) {
		// Delegates with null attributes, so the row gets match-parent width and wrap-content
		// height params.
		this(context, null);
	}

	public FilaContacto(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.fila_contacto, this);

		valueField = (EditText) findViewById(R.id.txt_valor_campo);
		setOnClickListener(this);

		if (attrs != null) {
			readAttributes(attrs);
		} else {
			setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * The first entry of the FilaContacto styleable becomes the initial text.
	 */
	private void readAttributes(AttributeSet attrs) {
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.FilaContacto);
		valueField.setText(ta.getString(0));

	}

	@Override
	public void onClick(View v) {
		// A row not created through CampoContacto.addRow has no owner and ignores clicks.
		if (owner != null) {
			owner.removeRow(this);
		}
	}

	@Override
	public String toString() {
		return valueField.getText().toString();
	}
}

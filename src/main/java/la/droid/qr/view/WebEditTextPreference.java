package la.droid.qr.view;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import la.droid.qr.comun.Util;

public class WebEditTextPreference extends EditTextPreference {
	
	public WebEditTextPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// On a light theme the dialog background is forced to the inverse style.
		if (!Util.isDarkTheme()) {
			builder.setInverseBackgroundForced(true);
		}

		final EditText editText = getEditText();
		if (editText != null) {
			editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			CharSequence url = editText.getText();
			if (!url.toString().contains("://")) {
				url = "http://" + url;
				editText.setText(url);
			}
			// Uses the possibly prefixed length, matching the text just set.
			editText.setSelection(url.length());
		}
	}
}

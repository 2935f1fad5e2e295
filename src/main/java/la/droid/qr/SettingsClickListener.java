/*
 * A click listener that starts Preferencias from the activity it was built with, holding that
 * activity for as long as the listener lives.
 */
package la.droid.qr;

import android.app.Activity;
import android.view.View;

/**
 * Opens the settings, where the history can be turned back on.
 */
public class SettingsClickListener implements View.OnClickListener {

	private final Activity activity;

	public SettingsClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivity(QrdLib.createIntentForClass(activity, Preferencias.class));
	}
}

/*
 * A click listener that starts Favoritos from the activity it was given.
 * ZXingScan.EXTRA_INTERNAL_USE is set to true on every launch; the listener keeps no other state.
 */
package la.droid.qr;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Opens the web address editor, as the create menu's address entry does, to make a short link
 * whose visits the statistics count.
 */
public class UrlClickListener implements View.OnClickListener {

	private final Activity activity;

	public UrlClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent i = QrdLib.createIntentForClass(activity, Favoritos.class);
		i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
		activity.startActivity(i);
	}
}

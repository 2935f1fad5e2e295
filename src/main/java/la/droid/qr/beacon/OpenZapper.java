/*
 * An activity with no screen of its own: it starts QrDroidActivity with FLAG_ACTIVITY_CLEAR_TOP
 * and then finishes at once.
 */
package la.droid.qr.beacon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import la.droid.qr.QrDroidActivity;

/**
 * Opened from a beacon offer's notification: it opens the scanner, to scan the offer's code.
 */
public class OpenZapper extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, QrDroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}
}

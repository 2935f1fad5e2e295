package la.droid.qr;

import android.os.Bundle;

/**
 * The About screen on its own, for the settings' About entry: it shows the main screen's
 * AboutFragment.
 */
public class About extends QrdLib {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new AboutFragment()).commit();
		}
	}
}

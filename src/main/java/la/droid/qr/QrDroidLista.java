/*
 * ListActivity base that reports its creation and reapplies the app language on create,
 * configuration change and resume. It loads preferences only when showAds is set. Key presses go
 * to QrdLib.handleKeyDown first unless keysDisabled is set.
 */
package la.droid.qr;

import android.app.ListActivity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import la.droid.qr.comun.Util;

public class QrDroidLista extends ListActivity {
	/**
	 * Read in onCreate, so a subclass must change it before calling super.onCreate.
	 */
	protected boolean showAds = true;
	protected boolean keysDisabled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.notifyActivity(this);
		QrdLib.applyLanguage(this, false);
		if(showAds)
			QrdLib.loadPreferences(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(!keysDisabled) {
			// When QrdLib consumes the key, the default handling is skipped.
			if(QrdLib.handleKeyDown(this, keyCode, event)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		QrdLib.applyLanguage(this, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		QrdLib.applyLanguage(this, false);
	}
}

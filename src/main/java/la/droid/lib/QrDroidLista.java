/*
 * Base list screen that applies the shared screen settings and optional startup checks on
 * creation. It reapplies the settings on configuration changes and on each resume after the first.
 * Key presses go through QrdLib first, and the action-bar home item acts as Back.
 */
package la.droid.lib;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import la.droid.lib.comun.AppUtil;

public class QrDroidLista extends SherlockListActivity {

    /**
     * Read in onCreate, so a subclass must set it to false before super.onCreate runs to skip
     * QrdLib.startupChecks.
     */
    protected boolean runStartupChecks = true;
    /** Set in onCreate so that the following onResume() doesn't repeat the screen setup */
    private boolean skipNextResume = false;

    /**
     * When true, onKeyDown goes straight to the platform handler without asking QrdLib.
     */
    protected boolean keyHandlingDisabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QrdLib.applyScreenSettings(this, false);
        skipNextResume = true;
        if (runStartupChecks) {
            QrdLib.startupChecks(this);
        }
        AppUtil.setupActivity(this);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!keyHandlingDisabled && QrdLib.handleKeyDown(this, keyCode, event))
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    QrdLib.applyScreenSettings(this, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
        if (!skipNextResume) {
            QrdLib.applyScreenSettings(this, false);
        }
        // Cleared on every resume, so only the resume right after onCreate is skipped.
        skipNextResume = false;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            handled = true;
            break;
        }
        if (!handled)
        	handled = super.onOptionsItemSelected(item);
        return handled;
    }
}

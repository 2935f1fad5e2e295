/*
 * Opens the start intent with no transition animation, flags its own bundle with EXTRA_FROM_MENU
 * before the parent onCreate runs, and then finishes immediately.
 */
package la.droid.lib;

import android.os.Bundle;

public class Menu extends QrdLib {
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        startActivity(getStartIntent(this));
        overridePendingTransition(0, 0);
        // The bundle is null on first creation, so a new one is needed to carry the flag.
        if (savedInstanceState == null) {
        	savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean(QrdLib.EXTRA_FROM_MENU, true);
        super.onCreate(savedInstanceState);
        finish();
    	overridePendingTransition(0, 0);    	
    }
    
}

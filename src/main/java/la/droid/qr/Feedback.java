/*
 * Feedback screen that passes itself to Util before creation and applies the language again on
 * each resume.
 */
package la.droid.qr;

import android.os.Bundle;

import la.droid.qr.comun.Util;

public class Feedback extends com.melrerel.resources.Feedback {
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
			Util.notifyContext(this);
	        super.onCreate(savedInstanceState);
	    }
	 
	 @Override
	    public void onResume()
	    {
	    	QrdLib.applyLanguage( this, false);
	    	super.onResume();
	    }
	    
	 
}

/*
 * Sends incoming push intents to the class named GCMIntentService under the application's base
 * package, by returning that class name to the library receiver.
 */
package la.droid.qr.gcm;

import android.content.Context;

import la.droid.qr.QrDroidApplication;

public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {

    protected String getGCMIntentServiceClassName(Context context) {
		return QrDroidApplication.getBasePackage() + ".GCMIntentService";
	}

}

/*
 * Builds home-screen shortcut intents for an activity class. The target intent gets launcher or
 * new-task flags and is wrapped with a label and a decoded icon. The wrapper is then either
 * returned as the calling activity's result or broadcast to the launcher. The two shorter
 * overloads resolve the label from a string resource and default the extras to null before
 * reaching createShortcutNamed.
 */
package la.droid.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

public class Tabs extends Menu {

	public static final String tipShortKey = (new StringBuilder(String.valueOf(QrdLib.getPrefix()))).append(".pref_tip_short").toString();
	public static final String helpPrefKey = (new StringBuilder(String.valueOf(MostrarQr.PrefsNameKey))).append(".mostrar_ayuda").toString();

	public static Intent createShortcut(Class<?> cls, int nameRes, int iconRes, Activity activity, int action, boolean addQRSuffix) {
		return createShortcutWithExtras(cls, nameRes, iconRes, activity, action, addQRSuffix, null);
	}
	
	public static Intent createShortcutWithExtras(Class<?> cls, int nameRes, int iconRes, Activity activity, int action, boolean addQRSuffix, Bundle extras) {
		String name = activity.getString(nameRes);
		return createShortcutNamed(cls, name, iconRes, activity, action, addQRSuffix, extras);
	}
	
    public static Intent createShortcutNamed(Class<?> cls, String name, int iconRes, Activity activity, int action, boolean addQRSuffix, Bundle extras) {
        Intent shortcutIntent = QrdLib.createIntent(activity, cls);
        if (extras != null) {
        	shortcutIntent.putExtras(extras);
        }
        // The main menu is launched like the app icon, resetting its task if needed; any other
        // screen opens in a new task cleared down to it.
        if (cls == Menu.class) {
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        } else {
        	shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        Intent wrapper = new Intent();
        wrapper.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        // With addQRSuffix the label gets " QR" appended, e.g. "Scan" becomes "Scan QR".
        wrapper.putExtra(Intent.EXTRA_SHORTCUT_NAME, addQRSuffix ? new StringBuilder(String.valueOf(name)).append(" QR").toString() : name);
        Bitmap scaledBitmap = BitmapFactory.decodeResource(activity.getResources(), iconRes);
        wrapper.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBitmap);
        // Action 2 returns the wrapper, and -1 is RESULT_OK. When called from Historial, no result
        // is set and the activity stays open. Any other action returns null after the broadcasts.
        if (action == 2) {
        	// Return the shortcut to the caller as the activity result
        	if (!(activity instanceof Historial)) {
	        	activity.setResult(-1, wrapper);
	    		activity.finish();
        	}
		} else {
			// Ask the launcher to install the shortcut directly
			wrapper.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			activity.sendBroadcast(wrapper);
			wrapper.setAction(Intent.ACTION_CREATE_SHORTCUT);
			activity.sendBroadcast(wrapper);
			wrapper = null;
		}
        return wrapper;
    }

}

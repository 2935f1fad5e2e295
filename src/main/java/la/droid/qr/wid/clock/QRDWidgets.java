/*
 * Application class that renews the Facebook SDK access token at startup and builds the
 * PendingIntents that open the app's "la.droid.qr." actions.
 */
package la.droid.qr.wid.clock;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.facebook.android.Facebook;

/**
 * 
 * Common to all the code widget as well as the reading app QR Droid is.
 * 
 */
public class QRDWidgets extends Application {

    private final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

    public static PendingIntent getPendingIntent(final Context context, final String what, final int id) {
        final Intent intent = new Intent("la.droid.qr." + what);
        // A new-task flag is needed to start an activity from a context that is not itself an
        // activity, such as a widget.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // id is the request code, so widgets with different ids get separate PendingIntents rather
        // than sharing one.
        return PendingIntent.getActivity(context, id, intent, 0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on every process start, with no listener, so the outcome of the token renewal is
        // not reported.
        facebook.extendAccessTokenIfNeeded(QRDWidgets.this, null);
    }

}

/*
 * Draws the four-button shortcut widget, whose tabs open the main activity on the scanner,
 * history, create or settings screen. Each update builds one layout, sets its tab icons and click
 * intents, and pushes it to every id passed in.
 */
package la.droid.qr.wid;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatDelegate;
import android.widget.RemoteViews;

import la.droid.qr.QrDroidActivity;
import la.droid.qr.QrdLib;
import la.droid.qr.R;
import la.droid.qr.comun.Util;

public class Shortcut4in1WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Lets AppCompat load vector drawables from resources before the tab icons are set.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_shortcut_4_in_1);

        // Each tab passes two drawables to Util.setImageResource.
        Util.setImageResource(context, updateViews, R.id.tab_scan, R.drawable.ic_vector_nav_scan, R.drawable.ic_vector_nav_scan_off);
        Util.setImageResource(context, updateViews, R.id.tab_history, R.drawable.ic_vector_nav_qrcode, R.drawable.ic_vector_nav_qrcode_off);
        Util.setImageResource(context, updateViews, R.id.tab_create, R.drawable.ic_vector_nav_edit, R.drawable.ic_vector_nav_edit_off);
        Util.setImageResource(context, updateViews, R.id.tab_more, R.drawable.ic_vector_nav_settings, R.drawable.ic_vector_nav_settings_off);

        // now intents for buttons
        Intent intent = QrdLib.createIntentForClass(context, QrDroidActivity.class);
        intent.putExtra("la.droid.qr.fwd_to", "CAMERA");
        // NEW_TASK is needed to start an activity from outside an activity context; CLEAR_TASK
        // makes the launch replace the existing task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The same intent is reused with only fwd_to changed; request codes 11 to 14 keep the four
        // PendingIntents from being treated as one.
        updateViews.setOnClickPendingIntent(R.id.tab_scan, PendingIntent.getActivity(context, 11, intent, 0));
        intent.putExtra("la.droid.qr.fwd_to", "HISTORY");
        updateViews.setOnClickPendingIntent(R.id.tab_history, PendingIntent.getActivity(context, 12, intent, 0));
        intent.putExtra("la.droid.qr.fwd_to", "CREATE");
        updateViews.setOnClickPendingIntent(R.id.tab_create, PendingIntent.getActivity(context, 13, intent, 0));
        intent.putExtra("la.droid.qr.fwd_to", "SETTINGS");
        updateViews.setOnClickPendingIntent(R.id.tab_more, PendingIntent.getActivity(context, 14, intent, 0));

        // update
        try {
            // A failed update is logged and otherwise ignored.
            appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
        } catch(Exception e) {
            Util.logException("Shortcut4in1WidgetProvider", "updateAppWidget", e);
        }
    }
}

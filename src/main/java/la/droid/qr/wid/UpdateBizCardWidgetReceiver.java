/*
 * Receives page-indicator broadcasts, logs a tracking event and hands the intent to
 * BizCardWidgetUpdater.updateWidgets to redraw the widgets.
 */
package la.droid.qr.wid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import la.droid.qr.comun.Util;

public class UpdateBizCardWidgetReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        Util.trackEvent("UpdateBizCardWidgetReceiver onReceive");

        BizCardWidgetUpdater.updateWidgets(context, intent);
    }
}

/*
 * Offers one action for a parsed Wi-Fi network: joining it. The press gets the Wi-Fi manager and
 * hands the parsed network to WifiConnectTask, which does the connecting. The handler's context
 * must be an Activity for the cast.
 */
package la.droid.qr.zxing.result;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

import la.droid.qr.R;
import la.droid.qr.wifi.connect.WifiConnectTask;

/**
 * A Wi-Fi network. Action: join it.
 */
public class WifiResult extends ResultHandler {

    public WifiResult(Context context, ParsedResult result) {
        super(context, result);
    }

    @Override
    public int getButtonCount() {
        return 1;
    }

    @Override
    public int getButtonText(int index) {
        return R.string.button_wifi;
    }

    @Override
    public void handleButtonPress(int index, View view) {
        if (index == 0) {
            // The manager is taken from the application context, so it is not tied to the screen's
            // context.
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            new WifiConnectTask(manager, (Activity) context).execute((WifiParsedResult) getResult());
        }
    }

    @Override
    public int getDisplayTitle() {
        return R.string.result_wifi;
    }
}

/*
 * Sends QR codes to a paired wearable through the Google Play services Wearable Data API, as one
 * image with its text or as a list of texts. The constructor decides whether the helper is enabled
 * for its action. When enabled, it builds a GoogleApiClient, passes this helper to the connection
 * callback objects, and starts an asynchronous connect. Both post methods and disconnect do
 * nothing unless a client exists and the shared connected flag is true. Each post also attaches
 * the user's wear display preferences.
 */
package la.droid.lib.comun;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import la.droid.lib.zapper.ui.ListPreferenceMultiSelect;

public class WearHelper {
    private WearHelper$ACTION action;
    private GoogleApiClient client;
    /**
     * Starts false, and this class only reads it. Posts made before it turns true are dropped.
     */
    public boolean connected = false;
    Context context;
    public boolean enabled;
    long lastPostTime = 0;
    private SharedPreferences prefs;

    public WearHelper(Context context, WearHelper$ACTION action) {
        this.context = context;
        this.action = action;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // RESPOND is always enabled. Any other action needs its code among the values of the
        // "pref_wear_actions" multi-select. A disabled helper keeps a null client.
        if (WearHelper$ACTION.RESPOND == action || AppUtil.contains(ListPreferenceMultiSelect.parseValues(this.prefs.getString("pref_wear_actions", "")), action.code)) {
            this.enabled = true;
            this.client = new GoogleApiClient.Builder(context.getApplicationContext()).addConnectionCallbacks(new WearConnectionCallbacks(this)).addOnConnectionFailedListener(new WearConnectionFailedListener(this)).addApi(Wearable.API).build();
            // connect() is asynchronous, so the constructor returns before the connection is up.
            this.client.connect();
            return;
        }
        this.client = null;
        this.enabled = false;
        AppUtil.logDebug("WearUtil", action.toString() + " is disabled");
    }

    public void disconnect() {
        if (this.client == null || !this.connected) return;
        this.client.disconnect();
    }

    /**
     * Writes a data item at path "/qrimage". is_create is true for every action except SCAN.
     * screen_on defaults to false and vibrate to true.
     */
    final void postQrImage(Context context, String content, Bitmap image) {
        if (this.client == null || !this.connected) return;
        PutDataMapRequest dataMap = PutDataMapRequest.create("/qrimage");
        DataMap config = dataMap.getDataMap();
        config.putByteArray("la.droid.qr.wear.qr_image", toPngBytes(image));
        config.putString("la.droid.qr.wear.qr_content", content);
        config.putBoolean("la.droid.qr.wear.screen_on", this.prefs.getBoolean("pref_wear_screen_on", false));
        config.putBoolean("la.droid.qr.wear.vibrate", this.prefs.getBoolean("pref_wear_vibrate", true));
        config.putBoolean("la.droid.qr.wear.is_create", !this.action.equals(WearHelper$ACTION.SCAN));
        // A new timestamp makes each request differ from the previous one, because the Data API
        // only reports data items whose content changed.
        config.putLong("time", System.currentTimeMillis());
        // The call's result is not awaited, so the log line only means the request was queued.
        Wearable.DataApi.putDataItem(this.client, dataMap.asPutDataRequest());
        AppUtil.logDebug("WearUtil", "postQrImage success");
    }

    /**
     * The two lists are sent as given at path "/qrlist": visible texts and full texts, read as
     * parallel lists.
     */
    final void postQrList(ArrayList<String> qrTexts, ArrayList<String> qrFullTexts) {
        if (this.client == null || !this.connected) return;
        PutDataMapRequest dataMap = PutDataMapRequest.create("/qrlist");
        DataMap config = dataMap.getDataMap();
        config.putStringArrayList("la.droid.qr.wear.list_visible", qrTexts);
        config.putStringArrayList("la.droid.qr.wear.list_full", qrFullTexts);
        config.putBoolean("la.droid.qr.wear.screen_on", this.prefs.getBoolean("pref_wear_screen_on", false));
        config.putLong("time", System.currentTimeMillis());
        Wearable.DataApi.putDataItem(this.client, dataMap.asPutDataRequest());
        AppUtil.logDebug("WearUtil", "postQrList success");
    }

    private static byte[] toPngBytes(Bitmap image) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, and Android ignores the quality value of 100 for this format.
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}

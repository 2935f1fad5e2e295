/*
 * Turns ad display on or off from billing events. Each purchase must pass the signature check, and
 * a copy of its JSON with the purchase time changed must fail it; only purchases passing both,
 * with either the remove-ads or donate SKU, count as premium. A premium purchase stores its token,
 * sets the premium flag, shows a thanks message once, sends a local remove broadcast and sets an
 * analytics property. A query result with no premium purchase clears the flag and broadcasts the
 * add action, while a live update without one changes nothing.
 */
package la.droid.qr.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import la.droid.qr.QrdLib;
import la.droid.qr.R;
import la.droid.qr.comun.Util;

public class BillingUpdater implements AdsManager.BillingCallback {
    /**
     * Kept from construction; used for preferences, resources, the UI thread and local broadcasts.
     */
    private Activity activity;
    public SharedPreferences prefs;
    private FirebaseAnalytics analytics;

    public BillingUpdater(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences(QrdLib.prefsName, Context.MODE_PRIVATE);
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    public void onSetupComplete() {
        Util.log("BillingUpdater", "onBillingClientSetupFinished");
        // Tells listeners the purchase button can be shown.
        sendAdBroadcast("la.droid.qr.ads.show_button_action", false);
    }

    @Override
    public void onPurchasesLoaded(List<Purchase> purchases, boolean fromQuery) {
        boolean ads = false;
        boolean animate = fromQuery;
        for (Purchase purchase : purchases) {
            if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
                Util.log("BillingUpdater", "onPurchasesUpdated: re-checking signature of " + purchase.getSku() + " failed!");
                continue;
            }
            // A tampered purchase time must not pass the signature check.
            if (verifySignature(
                    purchase.getOriginalJson().replace(
                            String.valueOf(purchase.getPurchaseTime()),
                            String.valueOf(purchase.getPurchaseTime() + (new Random().nextInt(10000) + 1))),
                    purchase.getSignature())
            ) {
                Util.log("BillingUpdater", "onPurchasesUpdated: re-checking signature of " + purchase.getSku() + " DIDN'T failed!");
                continue;
            }

            // SKUs other than these two are ignored.
            switch (purchase.getSku()) {
                case "remove_ads":
                case "donate_2.49":
                    // commit writes synchronously, so the token is stored before the method goes
                    // on.
                    prefs.edit().putString("la.droid.qr.ads_last_token", purchase.getPurchaseToken())
                            .commit();
                    Util.log("BillingUpdater", "Remove ads");
                    ads = true;
                    animate = false;
                    break;
            }
        }

        if (ads) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("la.droid.qr.ads_premium", true);
            boolean sended = false;
            // The thanks message is shown at most once across runs, tracked by this preference.
            if (!prefs.getBoolean("la.droid.qr.ads_message_shown", false)) {
                Util.log("BillingUpdater", "Thanks toast");
                // Posts to the UI thread so the message is shown there whatever thread calls this
                // method.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Util.showMessage(activity, activity.getString(R.string.ads_thanks,
                                activity.getString(R.string.app_name)));
                    }
                });
                editor.putBoolean("la.droid.qr.ads_message_shown", true);
                sended = true;
            }
            editor.commit();
            // The animate extra is true only on the call that showed the thanks message.
            sendAdBroadcast("la.droid.qr.ads.remove_action", sended);
            analytics.setUserProperty("qr_show_ads", "0");
        } else if (fromQuery){
            sendAdBroadcast("la.droid.qr.ads.add_action", false);
            prefs.edit().putBoolean("la.droid.qr.ads_premium", false).commit();
            analytics.setUserProperty("qr_show_ads", "1");
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifySignature(String signedData, String signature) {
        try {
            return PurchaseVerifier.verifyPurchase(signedData, signature, activity);
        } catch (IOException e) {
            Log.e("BillingUpdater", "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Any exception while sending is swallowed, so a failed broadcast never reaches the caller.
     */
    private void sendAdBroadcast(String action, boolean animate) {
        try {
            Util.log("BillingUpdater", "Sending Broadcast " + action + " animate: " + animate);
            Intent i = new Intent(action);
            i.putExtra("ad_animate", animate);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
        } catch (Exception e) {
        }
    }
}

/*
 * Wraps one Play Billing client in a process-wide singleton that connects to the billing service,
 * launches in-app purchase flows and loads owned purchases. The constructor starts the connection,
 * and on success it sets setupComplete, notifies the callback, then queries purchases. Purchase
 * flows and queries go through runWhenConnected, which runs them at once if connected or
 * reconnects first. Live updates and query results both pass through handlePurchaseResult, which
 * keeps only signature-verified purchases in the shared list and hands that list to the callback.
 */
package la.droid.qr.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import la.droid.qr.QrdLib;
import la.droid.qr.comun.Util;

public class AdsManager implements PurchasesUpdatedListener {

    public static String keyFragment = "jgKjAQEAxaIBHeZf";
    /**
     * Built by the first getInstance call; later calls only replace its activity.
     */
    private static AdsManager instance;

    private BillingClient billingClient;
    /**
     * Replaced on each later getInstance call; used to launch billing flows and as the Context
     * from which PurchaseVerifier reads key resources.
     */
    private Activity activity;
    private final BillingCallback listener;
    /**
     * True only after setup returns OK, false after a service disconnect; runWhenConnected uses it
     * to decide whether to reconnect first.
     */
    private boolean connected;
    /**
     * Cleared only before a query result is handled, so live purchase updates are added to
     * whatever is already here.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    /**
     * Stays -1 until the first setup finishes, then holds the last setup code, set after the
     * success runnable has run.
     */
    private int setupResponseCode = -1;
    public SharedPreferences prefs;
    /**
     * Set only by the constructor's success runnable; runWhenConnected resets it on every
     * reconnect and that path never sets it back.
     */
    public static boolean setupComplete;

    private AdsManager(Activity activity, BillingCallback listener) {
        Util.log("BillingManager", "Creating Billing client.");
        this.activity = activity;
        this.listener = listener;
        // Registers this object so purchase results come back through onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this.activity).setListener(this).build();
        prefs = activity.getSharedPreferences(QrdLib.prefsName, Context.MODE_PRIVATE);
        Util.log("BillingManager", "Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        startConnection(new Runnable() {
                            @Override
                            public void run() {
                                setupComplete = true;
                                listener.onSetupComplete();
                                Util.log("BillingManager", "Setup successful. Querying inventory.");
                                queryPurchases();
                            }
                        }
        );
    }

    public void purchaseRemoveAds() {
        purchaseSku("remove_ads", BillingClient.SkuType.INAPP);
    }

    public void purchaseDonate() {
        purchaseSku("donate_2.49", BillingClient.SkuType.INAPP);
    }

    public static String getKeyPart() {
        return "M//bIjANbg_qh_iG9w".replace("/", "I").replace("_", "k");
    }

    /**
     * The first call binds a BillingUpdater to the activity given then; later calls switch only
     * this manager's activity, not the callback's.
     */
    public static AdsManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new AdsManager(activity, new BillingUpdater(activity));
        } else {
            instance.setActivity(activity);
        }
        return instance;
    }

    private void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchaseList) {
        handlePurchaseResult(responseCode, purchaseList, false);
    }

    /**
     * On OK the callback always gets the full list, even for a null or empty purchaseList, so an
     * empty query still reaches it with fromQuery true; other codes are only logged.
     */
    private void handlePurchaseResult(int responseCode, List<Purchase> purchaseList, boolean fromQuery) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            if (purchaseList != null && purchaseList.size() > 0) {
                for (Purchase purchase : purchaseList) {
                    verifyAndAddPurchase(purchase);
                }
            }
            listener.onPurchasesLoaded(purchases, fromQuery);
            Util.log("BillingManager", "onPurchasesUpdated: " + purchases.size());
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            Util.log("BillingManager", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Util.log("BillingManager", "onPurchasesUpdated() got unknown resultCode: " + responseCode);
        }
    }

    public void purchaseSku(String sku, String billingType) {
        // A null oldSkus means no earlier SKU is replaced.
        launchPurchaseFlow(sku, null, billingType);
    }

    public void launchPurchaseFlow(final String sku, final ArrayList<String> oldSkus,
            final String billingType) {
         Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                Util.log("BillingManager", "Launching in-app purchase flow. Replace old SKU? "
                        + (oldSkus != null));

                final BillingFlowParams purchaseParams =
                        BillingFlowParams.newBuilder().setSku(sku).setType(billingType)
                                .setOldSkus(oldSkus).build();
                // Reads the activity when the runnable runs, which after a reconnect can be later
                // than the call.
                billingClient.launchBillingFlow(activity, purchaseParams);
            }
        };

        runWhenConnected(purchaseFlowRequest);
    }

    /**
     * Null purchases and those whose signature fails are left out of the list.
     */
    private void verifyAndAddPurchase(Purchase purchase) {
        if (purchase == null) {
            return;
        }
        if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Util.log("BillingManager", "Got a purchase: " + purchase
                    + "; but signature is bad. Skipping...");
            return;
        }
        Util.log("BillingManager", "Got a verified purchase: " + purchase);
        purchases.add(purchase);
    }

    private void handleQueryResult(Purchase.PurchasesResult purchasesResult) {
        final int responseCode = purchasesResult.getResponseCode();

        // A bad query result returns early, leaving the list and callback untouched.
        if (billingClient == null || responseCode != BillingClient.BillingResponse.OK) {
            Util.log("BillingManager", "Billing client was null or result code (" + responseCode
                    + ") was bad - quitting");
            return;
        }

        Util.log("BillingManager", "Query inventory was successful.");
        // Clearing first makes the query result replace the list instead of adding to it.
        purchases.clear();
        handlePurchaseResult(BillingClient.BillingResponse.OK, purchasesResult.getPurchasesList(),
                true);
    }

    public void queryPurchases() {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // The result is returned directly here, so the elapsed time covers the whole
                // query.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Util.log("BillingManager", "Querying purchases elapsed time: "
                        + (System.currentTimeMillis() - time) + "ms");
                handleQueryResult(purchasesResult);
            }
        };

        runWhenConnected(queryRequest);
    }

    /**
     * The runnable runs only when setup reports OK; on any other code, or if starting the
     * connection throws, it is dropped after logging.
     */
    public void startConnection(final Runnable runnable) {
        try {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode) {
                    Util.log("BillingManager", "Setup finished. Response code: " + responseCode);

                    if (responseCode == BillingClient.BillingResponse.OK) {
                        connected = true;

                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                    setupResponseCode = responseCode;
                }

                @Override
                public void onBillingServiceDisconnected() {
                    connected = false;
                    Util.log("BillingManager", "onBillingServiceDisconnected");
                }
            });
        } catch (Exception e) {
            Util.logException("BillingManager", "startServiceConnection", e);
        }
    }

    private void runWhenConnected(final Runnable runnable) {
        // If Billing client was disconnected, we retry 1 time and if success, execute the query
        if (connected) {
            // Only one reconnect attempt is made; if that setup fails, the request is not run.
            runnable.run();
        } else {
            setupComplete = false;
            startConnection(runnable);
        }
    }

    /**
     * An IOException while building the key counts as a failed verification.
     */
    private boolean verifySignature(String signedData, String signature) {
        try {
            return PurchaseVerifier.verifyPurchase(signedData, signature, activity);
        } catch (IOException e) {
            Util.log("BillingManager", "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    public interface BillingCallback {
        void onSetupComplete();
        void onPurchasesLoaded(List<Purchase> purchases, boolean fromQuery);
    }
    /**
     * Any error from the client, including one thrown before it is connected, reads as not
     * supported.
     */
    public boolean isVrFeatureSupported() {
        int responseCode;
        try {
            responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.IN_APP_ITEMS_ON_VR);
        } catch (Throwable t) {
            // Any failure counts as not supported.
            return false;
        }
        return responseCode == BillingClient.BillingResponse.OK;
    }
}

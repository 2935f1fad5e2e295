/*
 * Stand-in for Google Play's billing client (not served): the store connects and lists the app's
 * purchases, but takes no payment, so every purchase flow ends unpaid. Only a test's own call
 * (addPurchase) puts a purchase in the list.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** The result codes of the store's answers. */
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int FEATURE_NOT_SUPPORTED = -2;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface FeatureType {
        String IN_APP_ITEMS_ON_VR = "inAppItemsOnVr";
    }

    private static final List<Purchase> PURCHASES = new ArrayList<>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** A purchase the store will list, as a test puts it there. */
    public static void addPurchase(String originalJson, String signature) {
        PURCHASES.add(new Purchase(originalJson, signature));
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** The store answers on the main thread once the app has gone on, as Play does. */
    public void startConnection(final BillingClientStateListener state) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                state.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /** No payment can be taken here: the flow ends at once, unpaid. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        listener.onPurchasesUpdated(BillingResponse.BILLING_UNAVAILABLE, null);
        return BillingResponse.BILLING_UNAVAILABLE;
    }

    /**
     * skuType is ignored, so every purchase given to addPurchase is listed, while Play lists only
     * the purchases of the type asked for.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(PURCHASES));
    }

    /**
     * Every feature is reported unsupported here, whatever Play on the device would answer.
     */
    public int isFeatureSupported(String feature) {
        return BillingResponse.FEATURE_NOT_SUPPORTED;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}

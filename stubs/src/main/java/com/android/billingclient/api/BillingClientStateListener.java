/* Stand-in for Google Play's billing client (not served): how the store reports its connection. */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    /**
     * Never called here; Play calls it when its service connection drops.
     */
    void onBillingServiceDisconnected();
}

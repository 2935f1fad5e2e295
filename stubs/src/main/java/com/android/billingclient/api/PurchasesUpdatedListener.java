/* Stand-in for Google Play's billing client (not served): how a purchase flow's result comes back. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}

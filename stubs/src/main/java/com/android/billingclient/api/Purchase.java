/*
 * Stand-in for Google Play's billing client (not served): a purchase as the store lists it, its
 * JSON (sku, purchaseTime, purchaseToken) and the store's signature of that JSON.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {

    private final String originalJson;
    private final String signature;
    private final JSONObject fields;

    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
        JSONObject parsed;
        // JSON that can't be read leaves every field empty here (sku "", purchaseTime 0), where
        // Play's constructor throws JSONException.
        try {
            parsed = new JSONObject(originalJson);
        } catch (JSONException e) {
            parsed = new JSONObject();
        }
        this.fields = parsed;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return fields.optString("sku");
    }

    public long getPurchaseTime() {
        return fields.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return fields.optString("purchaseToken");
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}

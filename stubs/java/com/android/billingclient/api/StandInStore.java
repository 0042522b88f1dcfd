// Stand-in for the Google Play store behind BillingClient (billing service, not to be had here).
// Test hooks: only a test's own call may use payNextFlow, pendNextFlow, completePending and reset;
// nothing in the app calls them. By default every flow ends USER_CANCELED (unpaid).
//   payNextFlow()     the next flow delivers OK with one PURCHASED Purchase, owned until consumed
//   pendNextFlow()    the next flow delivers OK with one PENDING Purchase, owned until consumed
//   completePending() the user pays the pending purchases: they become PURCHASED
//   ownedPurchases()  copy of the owned, unconsumed purchases;  reset() empties the store
package com.android.billingclient.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class StandInStore {

    private static final String TAG = "StandIn.Billing";
    private static final List<Purchase> owned = new ArrayList<>();
    private static int nextState = -1;
    private static int orderNumber;

    private StandInStore() {
    }

    public static synchronized void payNextFlow() {
        nextState = Purchase.PurchaseState.PURCHASED;
    }

    public static synchronized void pendNextFlow() {
        nextState = Purchase.PurchaseState.PENDING;
    }

    public static synchronized void completePending() {
        for (int i = 0; i < owned.size(); i++) {
            Purchase purchase = owned.get(i);
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                owned.set(i, purchase(purchase.getOriginalJson(), 0));
            }
        }
    }

    public static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<>(owned);
    }

    public static synchronized void reset() {
        owned.clear();
        nextState = -1;
    }

    static SkuDetails skuDetails(String sku, String type) {
        try {
            // Any sku id gets made-up details at a fixed price of $0.99 USD, while Google Play
            // returns details only for products it has set up.
            return new SkuDetails(new JSONObject().put("productId", sku).put("type", type)
                    .put("price", "$0.99").put("price_amount_micros", 990000L)
                    .put("price_currency_code", "USD").put("title", sku).put("description", sku)
                    .toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs one flow; returns the purchase made, or null when the user cancels. */
    static synchronized Purchase runFlow(String packageName, BillingFlowParams params) {
        int state = nextState;
        nextState = -1;
        if (state == -1) {
            Log.i(TAG, "flow for " + params.skuDetails.getSku() + ": user canceled");
            return null;
        }
        try {
            // The order id, token and purchase time are all made up locally, and nothing is
            // signed: each Purchase gets an empty signature, while Google Play signs the purchase
            // data.
            orderNumber++;
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.0000-0000-0000-" + (10000 + orderNumber))
                    .put("packageName", packageName)
                    .put("productId", params.skuDetails.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("quantity", 1)
                    .put("acknowledged", false)
                    .put("obfuscatedAccountId", params.obfuscatedAccountId)
                    .put("obfuscatedProfileId", params.obfuscatedProfileId);
            Purchase purchase = purchase(json.toString(), state == Purchase.PurchaseState.PENDING ? 4 : 0);
            owned.add(purchase);
            Log.i(TAG, "flow for " + params.skuDetails.getSku() + ": " + purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized boolean consume(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                owned.remove(purchase);
                Log.i(TAG, "consumed " + purchaseToken);
                return true;
            }
        }
        return false;
    }

    private static Purchase purchase(String json, int jsonState) {
        try {
            return new Purchase(new JSONObject(json).put("purchaseState", jsonState).toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

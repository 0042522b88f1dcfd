/*
 * Handles the server's reply to a purchase notify sent by PurchaseManager.handlePurchase. On
 * success it consumes the purchase through the shared billing client so the item can be bought
 * again. It then reports success when the purchase came from a live purchase flow, and starts the
 * server order query that drives analytics. On error it only reports, and again only for live
 * purchases.
 */
package com.minolia.proguard;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.minolia.overseas.SDKListener;
import com.minolia.overseas.callback.Publisher;

import org.json.JSONObject;

public class OrderNotifyCallback extends HttpCallback {

    public final Purchase purchase;
    /**
     * Set from handlePurchase's isImmediate. It is true for purchases from onPurchasesUpdated and
     * false for ones replayed by queryPurchases, so replayed purchases are settled silently.
     */
    public final boolean notifyErrors;
    public final String orderId;
    public final Activity activity;

    public OrderNotifyCallback(Purchase purchase, boolean notifyErrors,
                               String orderId, Activity activity) {
        this.purchase = purchase;
        this.notifyErrors = notifyErrors;
        this.orderId = orderId;
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject data) {
        // 消除掉之前的消耗型物品，以便下次可继续购买
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // The consume result is only logged; the success publish and the order query below do not
        // wait for it.
        PurchaseManager.billingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                LogUtils.logDebug(PurchaseManager.TAG, "onConsumeResponse code: " + billingResult.getResponseCode());
            }
        });
        if (notifyErrors) {
            Publisher.instance().publish(SDKListener.PURCHASE, SDKListener.SUCCESS, orderId);
        }
        // The query runs for every successful notify, replayed or live, so analytics are reported
        // for both.
        PurchaseManager.queryOrder(activity, orderId);
    }

    @Override
    public void onError(int code, String msg, JSONObject data) {
        if (notifyErrors) {
            Publisher.instance().publish(SDKListener.PURCHASE, SDKListener.FAIL, "OrderPollTask notify: " + msg);
        }
    }
}

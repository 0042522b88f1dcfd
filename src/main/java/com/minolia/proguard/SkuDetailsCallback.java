/*
 * Receives the Play product details for a purchase request and then always creates the server
 * order. The first returned product becomes PurchaseManager.skuDetails, which launchPurchase later
 * uses, and its currency replaces the one in info.
 */
package com.minolia.proguard;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.minolia.overseas.data.PurchaseInfo;

import java.util.List;

public class SkuDetailsCallback implements SkuDetailsResponseListener {

    public final PurchaseInfo info;
    public final Activity activity;

    public SkuDetailsCallback(PurchaseInfo info, Activity activity) {
        this.info = info;
        this.activity = activity;
    }

    @Override
    public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                     @Nullable List<SkuDetails> skuDetailsList) {
        LogUtils.logDebug(PurchaseManager.TAG, "onSkuDetailsResponse result code: "
                + billingResult.getResponseCode());
        // With a null or empty list, skuDetails keeps its previous value, info keeps its own
        // currency, and the order is still created.
        if (skuDetailsList != null && skuDetailsList.size() > 0) {
            PurchaseManager.skuDetails = skuDetailsList.get(0);
            LogUtils.logDebug(PurchaseManager.TAG, PurchaseManager.skuDetails.toString());
            // 使用官方返回的币种
            info.setCurrency(PurchaseManager.skuDetails.getPriceCurrencyCode());
        }
        // Runs after the currency update, so the order/create request carries the store's currency
        // whenever details arrived.
        PurchaseManager.createOrder(activity, info);
    }
}

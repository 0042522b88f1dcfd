/*
 * A one-shot countdown that asks the shared billing client for owned in-app purchases when it
 * finishes. Each purchase is replayed through PurchaseManager.handlePurchase as non-immediate, so
 * it is settled without notifying the game. initBilling must have created the billing client
 * before the timer ends.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.os.CountDownTimer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

public class PurchaseRestoreTimer extends CountDownTimer {

    public final Activity activity;

    public PurchaseRestoreTimer(long millisInFuture, long countDownInterval,
                                Activity activity) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    /**
     * Ticks are ignored; only the end of the countdown matters.
     */
    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        Purchase.PurchasesResult result = PurchaseManager.billingClient
                .queryPurchases(BillingClient.SkuType.INAPP);
        LogUtils.logDebug(PurchaseManager.TAG, "queryPurchases result code: " + result.getResponseCode());
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                && result.getPurchasesList() != null) {
            for (Purchase purchase : result.getPurchasesList()) {
                PurchaseManager.handlePurchase(activity, purchase, false);
            }
        }
        // Stops the timer once the replay has been started.
        cancel();
    }

}

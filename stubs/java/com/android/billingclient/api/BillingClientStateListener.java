// Stand-in for Google Play Billing's BillingClientStateListener (billing service, not to be had here):
// the answer to startConnection.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}

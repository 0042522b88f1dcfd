// Stand-in for Google Play Billing's ConsumeResponseListener (billing service, not to be had here):
// the answer to consumeAsync, with the consumed purchase token.
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}

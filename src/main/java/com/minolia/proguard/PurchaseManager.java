/*
 * Runs the Google Play in-app purchase flow and its server bookkeeping through static shared
 * state. A purchase goes from SkuDetailsCallback to createOrder, which makes a server order and
 * may divert to a password web dialog, then to launchPurchase and the Play dialog. From there it
 * passes to onPurchasesUpdated and handlePurchase, which notifies the server with retries, then to
 * OrderNotifyCallback, which consumes the purchase, and finally to queryOrder, which sends
 * analytics. initBilling must run first, and sdkOrderId and skuDetails must be set before
 * launchPurchase. Results reach the game only as Publisher events on SDKListener.PURCHASE.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.GoogleApiAvailability;
import com.minolia.overseas.SDKListener;
import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.callback.Publisher;
import com.minolia.overseas.data.PurchaseInfo;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class PurchaseManager {

    public static final String TAG = "PurchaseManager";

    /**
     * Becomes true only when the YXO_SUB_PACKAGE meta-data key is present; in that case
     * initBilling sets up no billing at all.
     */
    public static boolean subPackage = false;

    /**
     * Created once by initBilling and shared with the restore timer and the notify callback; it
     * must not be used before initBilling has created it.
     */
    public static BillingClient billingClient;

    /**
     * The product chosen by the last SkuDetailsCallback; it is not cleared after a purchase.
     */
    public static SkuDetails skuDetails;

    public static String sdkOrderId;

    /**
     * A single loading dialog is created and reused, tied to the activity passed the first time
     * showLoading runs.
     */
    public static LoadingDialog loadingDialog;

    public static PasswordDialog webDialog;


    /**
     * Sets up Google Play billing unless the app is marked as a sub-package. The purchase listener
     * is installed only when the client is first built, so it keeps the activity of that first
     * call. Later calls reuse the client and just start another connection.
     */
    public static void initBilling(Activity activity) {
        // The key is checked through CommonUtils and then read again through PackageManager, but
        // the value is only logged. Every path through this branch, including a failed lookup,
        // ends with subPackage true and no billing client.
        if (CommonUtils.getMetaData(activity).containsKey("YXO_SUB_PACKAGE")) {
            Object subPackageValue;
            try {
                ApplicationInfo appInfo = activity.getPackageManager()
                        .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = appInfo.metaData;
                if (metaData != null && metaData.containsKey("YXO_SUB_PACKAGE")) {
                    subPackageValue = metaData.get("YXO_SUB_PACKAGE");
                } else {
                    LogUtils.logError(CommonUtils.TAG,
                            "The meta-data key is not exists." + "YXO_SUB_PACKAGE");
                    subPackageValue = new Object();
                }
            } catch (Exception e) {
                e.printStackTrace();
                subPackageValue = new Object();
            }
            LogUtils.logDebug(TAG, "sub-package = " + subPackageValue);
            subPackage = true;
            return;
        }
        if (billingClient == null) {
            LogUtils.logDebug(TAG, "GoogleApiAvailability: "
                    + GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity));
            billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                                       @Nullable List<Purchase> purchases) {
                            LogUtils.logDebug(TAG, "onPurchasesUpdated result code: "
                                    + billingResult.getResponseCode());
                            // An OK result with a list sends every purchase to handlePurchase as
                            // immediate, so its success or failure reaches the game. A cancel and
                            // any other code both hide the loading dialog and publish FAIL, each
                            // with its own message.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && purchases != null) {
                                for (Purchase purchase : purchases) {
                                    handlePurchase(activity, purchase, true);
                                }
                            } else if (billingResult.getResponseCode()
                                    == BillingClient.BillingResponseCode.USER_CANCELED) {
                                hideLoading();
                                // Handle an error caused by a user canceling the purchase flow.
                                Publisher.instance().publish(SDKListener.PURCHASE, SDKListener.FAIL, "purchases canceled");
                            } else {
                                hideLoading();
                                // Handle any other error codes.
                                LogUtils.logDebug(TAG, "onPurchasesUpdated result msg: "
                                        + billingResult.getDebugMessage());
                                Publisher.instance().publish(SDKListener.PURCHASE, SDKListener.FAIL, billingResult.getDebugMessage());
                            }
                        }
                    })
                    .enablePendingPurchases()
                    .build();
        }
        // Each time setup succeeds, including after a reconnect, owned purchases are replayed
        // again, so handlePurchase and the server notify may see the same purchase more than once.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                LogUtils.logDebug(TAG, "onBillingSetupFinished result code: "
                        + billingResult.getResponseCode());
                // After a successful connection, purchases that are still owned, meaning not yet
                // consumed, are replayed as non-immediate so they are settled without notifying
                // the game.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Purchase.PurchasesResult result = billingClient
                            .queryPurchases(BillingClient.SkuType.INAPP);
                    LogUtils.logDebug(TAG, "queryPurchases result code: " + result.getResponseCode());
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && result.getPurchasesList() != null) {
                        for (Purchase purchase : result.getPurchasesList()) {
                            handlePurchase(activity, purchase, false);
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnect right away with the same listener.
                billingClient.startConnection(this);
                LogUtils.logDebug(TAG, "restart connect billing service...");
            }
        });
    }

    /**
     * Starts the Play purchase dialog for skuDetails. It fails early with a FAIL event if
     * createOrder has not set sdkOrderId or no product details are held. After a normal launch the
     * loading dialog stays up until onPurchasesUpdated or handlePurchase hides it.
     */
    public static void launchPurchase(Activity activity) {
        if (TextUtils.isEmpty(sdkOrderId)) {
            hideLoading();
            Publisher.instance().publish(SDKListener.PURCHASE, SDKListener.FAIL, "sdkOrderId is empty");
            return;
        }
        if (skuDetails == null) {
            hideLoading();
            Publisher.instance().publish(SDKListener.PURCHASE, SDKListener.FAIL, "skuDetails is null");
            return;
        }

        showLoading(activity);
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(YXOCenter.getInstance().getRole().getRoleId())
                .setObfuscatedProfileId(sdkOrderId)
                .build();

        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        LogUtils.logDebug(TAG, "launchBillingFlow response code: " + responseCode);
        // Only a failed launch is reported here; success is reported after the server has
        // confirmed the purchase.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            hideLoading();
            Publisher.instance().publish(SDKListener.PURCHASE, SDKListener.FAIL, "launchBillingFlow response code: " + responseCode);
        }
    }

    /**
     * Reuses the single dialog and never shows it twice.
     */
    public static void showLoading(Activity activity) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Does nothing when no dialog exists or it is already hidden, so every exit path can call it.
     */
    public static void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 创建充值订单
     */
    public static void createOrder(final Activity activity, final PurchaseInfo info) {
        // Role fields come from the current YXOCenter role and product fields from info, whose
        // currency SkuDetailsCallback may have replaced with the store's; ext is sent only when it
        // is present.
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("serverId", YXOCenter.getInstance().getRole().getServerId());
        params.put("serverName", YXOCenter.getInstance().getRole().getServerName());
        params.put("roleId", YXOCenter.getInstance().getRole().getRoleId());
        params.put("roleName", YXOCenter.getInstance().getRole().getRoleName());
        params.put("orderId", info.getOrderId());
        params.put("productId", info.getProductId());
        params.put("productName", info.getProductName());
        params.put("amount", info.getProductPrice());
        params.put("currency", info.getCurrency());
        if (info.getExt() != null) {
            params.put("ext", info.getExt());
        }
        HttpTask task = new HttpTask(activity);
        task.send("order/create", params, null, new HttpCallback() {
            @SneakyThrows
            @Override
            public void onSuccess(JSONObject data) {
                // getString throws when sdkOrderId is absent, and @SneakyThrows rethrows that
                // JSONException unchecked, so a reply without it stops here before any dialog or
                // launch.
                sdkOrderId = data.getString("sdkOrderId");
                String changeUrl = data.optString("changeUrl");
                // A non-empty changeUrl diverts the purchase to a password web dialog instead of
                // billing. Canceling that dialog publishes FAIL, and launchPurchase is not called
                // from this branch.
                if (!TextUtils.isEmpty(changeUrl)) {
                    hideLoading();
                    webDialog = new PasswordDialog(activity, changeUrl);
                    webDialog.show();
                    webDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Publisher.instance().publish(SDKListener.PURCHASE, SDKListener.FAIL, "Purchase Canceled");
                        }
                    });
                } else {
                    launchPurchase(activity);
                }
            }

            @Override
            public void onError(int code, String msg, JSONObject data) {
                hideLoading();
                Publisher.instance().publish(SDKListener.PURCHASE, SDKListener.FAIL, msg);
                // Error codes from 513 to 999 inclusive get a dialog whose left button opens the
                // user center with a customer-service type. For example, csType 2 gives "&toCs=2"
                // and a missing csType gives "&toCs=0". The right button only closes the dialog,
                // and all other codes show a toast. FAIL is published before either.
                if (code >= 513 && code <= 999) {
                    new MessageDialog(activity, msg, ResourceUtils.getString(activity, "yxoc_negative1"),
                            new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FloatManager.openUserCenter(activity,
                                    "&toCs=" + data.optInt("csType"));
                        }
                    }, ResourceUtils.getString(activity, "yxoc_positive1"), null).show();
                } else {
                    CommonUtils.showToast(activity, msg, false, true);
                }
            }
        });
    }

    /**
     * Hides the loading dialog, then sends a purchased item's original JSON and its server order
     * id to order/client/notify through a RetryHttpTask with retryCnt 3 and retryInterval 10;
     * OrderNotifyCallback continues the flow. Pending or other states publish FAIL only when
     * isImmediate, and are otherwise ignored here.
     */
    public static void handlePurchase(final Activity activity, Purchase purchase, boolean isImmediate) {
        LogUtils.logDebug(TAG, purchase.toString());
        hideLoading();
        int purchaseState = purchase.getPurchaseState();
        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            // The profile id is the sdkOrderId that launchPurchase attached, so it identifies the
            // server order even for a purchase replayed after a restart.
            final String orderId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
            RetryHttpTask task = new RetryHttpTask(activity);
            String payInfo = purchase.getOriginalJson();
            OrderNotifyCallback callback = new OrderNotifyCallback(purchase, isImmediate, orderId, activity);
            task.retryCnt = 3;
            task.retryInterval = 10;
            ArrayMap<String, Object> params = new ArrayMap<>();
            params.put("sdkOrderId", orderId);
            params.put("payInfo", payInfo);
            task.send("order/client/notify", params, null, callback);
        } else {
            // 首次购买才提示非购买成功状态，否则无需处理
            if (isImmediate) {
                Publisher.instance().publish(SDKListener.PURCHASE, SDKListener.FAIL, "onPurchaseState: " + purchase.getPurchaseState());
            }
        }
    }

    /**
     * Asks the server about an order after its notify succeeded, waiting retryDelay before the
     * first try. Analytics are sent only when the reply has isReport 1: first a first-purchase
     * event if isFirst is 1, then a purchase event with the amount in USD. AppsFlyer gets every
     * event that passes the name checks, while Firebase and Facebook follow analyticsMode.
     */
    public static void queryOrder(final Activity activity, final String sdkOrderId) {
        RetryHttpTask task = new RetryHttpTask(activity);
        HttpCallback httpCallback = new HttpCallback() {
            @SneakyThrows
            @Override
            public void onSuccess(JSONObject data) {
                // A reply without isReport throws here through @SneakyThrows, and any value other
                // than 1 sends nothing.
                int isReport = data.getInt("isReport");
                if (isReport == 1) {
                    double orderAmount = data.getDouble("amount");
                    // optInt gives 0 for a missing isFirst, which counts as not a first purchase.
                    boolean isFirst = data.optInt("isFirst") == 1;
                    // eventNames[2] is the first-purchase event name, and an empty name skips that
                    // event. eventNames[3] is only checked for emptiness, because the purchase event
                    // names are fixed.
                    if (isFirst) {
                        // 用户首次充值档位
                        if (AnalyticsTracker.eventNames != null
                                && !Objects.equals(AnalyticsTracker.eventNames[2], "")) {
                            // 默认上报AppsFlyer
                            HashMap<String, Object> eventValues = new HashMap<>();
                            eventValues.put("af_order_id", sdkOrderId);
                            AppsFlyerLib.getInstance().logEvent(activity,
                                    AnalyticsTracker.eventNames[2], eventValues);
                            LogUtils.logDebug(AnalyticsTracker.TAG, "firstPurchase: "
                                    + "af_event_name = " + AnalyticsTracker.eventNames[2]);

                            // 模式为0，或者模式为1且点击来自GoogleAds，上报Firebase
                            if (AnalyticsTracker.analyticsMode == 0
                                    || (AnalyticsTracker.analyticsMode == 1
                                    && Objects.equals(AnalyticsTracker.adChannel, "GoogleAds"))) {
                                Bundle params = new Bundle();
                                params.putString("transaction_id", sdkOrderId);
                                // The Firebase event is skipped when no Firebase instance has been
                                // set.
                                if (AnalyticsTracker.firebaseAnalytics != null) AnalyticsTracker.firebaseAnalytics.logEvent(
                                        AnalyticsTracker.eventNames[2], params);
                                LogUtils.logDebug(AnalyticsTracker.TAG, "firstPurchase: "
                                        + "firebase_event_name = " + AnalyticsTracker.eventNames[2]);
                            }

                            // 模式为0，或者模式为1且点击来自Facebook，上报Facebook
                            if (AnalyticsTracker.analyticsMode == 0
                                    || (AnalyticsTracker.analyticsMode == 1
                                    && Objects.equals(AnalyticsTracker.adChannel, "Facebook"))) {
                                Bundle params = new Bundle();
                                params.putString("fb_content_id", sdkOrderId);
                                AnalyticsTracker.facebookLogger.logEvent(
                                        AnalyticsTracker.eventNames[2], params);
                                LogUtils.logDebug(AnalyticsTracker.TAG, "firstPurchase: "
                                        + "facebook_event_name = " + AnalyticsTracker.eventNames[2]);
                            }
                        }
                    }

                    // 用户充值行为回传
                    if (AnalyticsTracker.eventNames != null
                            && !Objects.equals(AnalyticsTracker.eventNames[3], "")) {
                        // 默认上报AppsFlyer
                        HashMap<String, Object> eventValues = new HashMap<>();
                        // The amount is labeled USD whatever currency the order was created in.
                        eventValues.put("af_order_id", sdkOrderId);
                        eventValues.put("af_revenue", orderAmount);
                        eventValues.put("af_currency", "USD");
                        AppsFlyerLib.getInstance().logEvent(activity, "af_purchase", eventValues);
                        LogUtils.logDebug(AnalyticsTracker.TAG, "onPurchase: "
                                + "af_event_name = af_purchase");

                        // 模式为0，或者模式为1且点击来自GoogleAds，上报Firebase
                        if (AnalyticsTracker.analyticsMode == 0
                                || (AnalyticsTracker.analyticsMode == 1
                                && Objects.equals(AnalyticsTracker.adChannel, "GoogleAds"))) {
                            Bundle params = new Bundle();
                            params.putString("transaction_id", sdkOrderId);
                            params.putDouble("value", orderAmount);
                            params.putString("currency", "USD");
                            if (AnalyticsTracker.firebaseAnalytics != null) AnalyticsTracker.firebaseAnalytics.logEvent("purchase", params);
                            LogUtils.logDebug(AnalyticsTracker.TAG, "onPurchase: "
                                    + "firebase_event_name = purchase");
                        }

                        // 模式为0，或者模式为1且点击来自Facebook，上报Facebook
                        if (AnalyticsTracker.analyticsMode == 0
                                || (AnalyticsTracker.analyticsMode == 1
                                && Objects.equals(AnalyticsTracker.adChannel, "Facebook"))) {
                            Bundle params = new Bundle();
                            params.putString("fb_content_id", sdkOrderId);
                            params.putString("fb_currency", "USD");
                            // Facebook gets its standard purchase call with the amount as a
                            // BigDecimal in USD rather than a named event, which is why the log
                            // names fb_mobile_purchase.
                            AnalyticsTracker.facebookLogger.logPurchase(
                                    new BigDecimal(orderAmount),
                                    Currency.getInstance("USD"),
                                    params);
                            LogUtils.logDebug(AnalyticsTracker.TAG, "onPurchase: "
                                    + "facebook_event_name = fb_mobile_purchase");
                        }
                    }
                }
            }
        };
        task.retryCnt = 3;
        task.retryInterval = 10;
        // The query waits retryDelay before its first attempt, then retries like the notify.
        task.retryDelay = 10;
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("sdkOrderId", sdkOrderId);
        task.send("order/query", params, null, httpCallback);
    }
}

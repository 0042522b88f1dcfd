package com.solrania.xygx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebSettings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.StandInStore;
import com.appsflyer.AppsFlyerLib;
import com.minolia.overseas.SDKListener;
import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.callback.Callback;
import com.minolia.overseas.ui.CustomActivity;
import com.minolia.overseas.ui.UserCenterActivity;
import com.minolia.proguard.MessageDialog;
import com.minolia.proguard.PasswordDialog;
import com.minolia.proguard.PurchaseManager;
import com.minolia.proguard.WebPageDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendStandIn;

/** Purchases through Google Play and the web, and restoring unconsumed ones. */
public class PurchaseTest extends AppTestBase {

    /** The game's side of PURCHASE messages (MainActivity's onPurchase only logs them). */
    public static class Game extends SDKListener {
        /**
         * Holds "code msg" strings in arrival order. Tests index into it and count it, so each
         * purchase is expected to add at most one entry.
         */
        final List<String> results = new ArrayList<>();

        /**
         * The Callback annotation with event 4 is what routes PURCHASE messages here; the tests
         * never call onPurchase themselves.
         */
        @Callback(event = 4)
        public void onPurchase(int code, String msg) {
            // With an empty message this leaves a trailing space, which is why a paid web purchase
            // reads "1000 ".
            results.add(code + " " + msg);
        }
    }

    /**
     * Lets startApp see the running test's name before the app starts.
     */
    @Rule
    public TestName name = new TestName();
    /**
     * Replaced in every startApp, so assertions such as game.results.isEmpty() see only the
     * current test's messages.
     */
    private Game game;

    /** Tests named "subPackage..." start an app whose meta-data holds YXO_SUB_PACKAGE. */
    @Before
    @Override
    public void startApp() {
        // The meta-data is patched before super.startApp so the app starts already in sub-package
        // mode; subPackagePaysOnTheWebPage relies on this when it finds no billing client.
        if (name.getMethodName().startsWith("subPackage")) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                    RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData.putString("YXO_SUB_PACKAGE", "1");
        }
        super.startApp();
        // A new listener per test keeps the result indices used by the tests starting at 0.
        game = new Game();
    }

    /** The purchase statics the SDK keeps for the process (the loading dialog holds its activity). */
    /** Logged in with a reported role, ready to pay. */
    private void inGame() {
        // A login alone is not enough: purchaseChecksRefuseWith1001 shows a logged-in user without
        // a reported role still gets "Not in game yet".
        loginAsTourist();
        // Report type 7 is the enter-game report, which supplies the role (id 12345) that
        // order/create carries.
        report(7);
    }

    /** As JavaScript asks to pay for one product (the 2 s throttle is reset first). */
    private void buy(String orderId, String productId) {
        // Zeroing the time of the last action defeats the 2 s check that would otherwise answer
        // "1001 Frequently call purchase".
        YXOCenter.getInstance().lastActionTime = 0;
        // JPY is sent here, yet the first test shows order/create carrying USD, the product's
        // currency in the store.
        module().purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId
                + "\",\"productName\":\"Gems\",\"productPrice\":0.99,\"currency\":\"JPY\",\"extra\":\"x1\"}");
    }

    /** Buys and waits for the game's next PURCHASE message, which it returns. */
    private String buyAndWait(String orderId, String productId) {
        // This is the index the next message will take. For example, with 3 results it waits until
        // there are 4 and returns results.get(3).
        int before = game.results.size();
        buy(orderId, productId);
        idleUntil(() -> game.results.size() > before);
        return game.results.get(before);
    }

    private static PasswordDialog webDialog() {
        // Checks both the type and isShowing, because the dialog appears only once order/create's
        // reply (with its changeUrl) has been handled.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PasswordDialog && ShadowDialog.getLatestDialog().isShowing());
        return (PasswordDialog) ShadowDialog.getLatestDialog();
    }

    /** The page's bridge call toContinue(info) on the web payment dialog. */
    private static void toContinue(PasswordDialog dialog, String info) {
        ((PasswordDialog.JsBridge) shadowOf(dialog.webView).getJavascriptInterface("android")).toContinue(info);
    }

    /** The payment page CustomActivity, started for 10096 from MainActivity. */
    private ActivityController<CustomActivity> payPage() {
        // Peeks rather than takes, so returnResult can later take the same started intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(CustomActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(10096, started.requestCode);
        // setup drives the page through create, start and resume, so its webView is loaded before
        // the bridge is used.
        return Robolectric.buildActivity(CustomActivity.class, started.intent).setup();
    }

    private static CustomActivity.JsBridge bridge(CustomActivity page) {
        // The page registers its bridge under the same "android" name as the web dialog.
        return (CustomActivity.JsBridge) shadowOf(page.webView).getJavascriptInterface("android");
    }

    /** The system hands the finished payment page's result to MainActivity. */
    private void returnResult(CustomActivity page) {
        // A page must call finish before its result is delivered; this assertion catches a page
        // that set a result but stayed open.
        assertTrue(page.isFinishing());
        // Taking the intent peeked in payPage pairs each payPage with one returnResult; the next
        // payPage then peeks the next started page.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // Runs the main-looper work that turns the result into a PURCHASE message.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPurchasePaidReachesTheGameAndAnalytics() throws Exception {
        inGame();
        StandInStore.payNextFlow();
        String result = buyAndWait("cp-1", "gems_100");
        // order/create carried the role and the sku's currency; the game got 1000 with the sdk order id
        BackendStandIn.Received create = BackendStandIn.last("order/create");
        // The backend's reply assigns the sdk order id; the game message, the Play purchase and
        // the analytics event must all carry this same id.
        String sdkOrderId = create.reply.getJSONObject("data").getString("sdkOrderId");
        assertEquals("12345", create.json.getString("roleId"));
        assertEquals("cp-1", create.json.getString("orderId"));
        // USD although buy sent JPY: the currency comes from the product, not from the caller.
        assertEquals("USD", create.json.getString("currency"));
        assertEquals("1000 " + sdkOrderId, result);
        // the Play purchase carried the role and the sdk order id, the server accepted its notify, it was consumed
        JSONObject payInfo = new JSONObject(BackendStandIn.last("order/client/notify").json.getString("payInfo"));
        assertEquals("12345", payInfo.getString("obfuscatedAccountId"));
        assertEquals(sdkOrderId, payInfo.getString("obfuscatedProfileId"));
        // Code 0 means the backend accepted the notify, so the purchase can be consumed.
        assertEquals(0, BackendStandIn.last("order/client/notify").code());
        idleUntil(() -> StandInStore.ownedPurchases().isEmpty());
        // order/query waits its 10 s first; then the purchase goes to analytics
        assertNull(BackendStandIn.last("order/query"));
        // Skipping retry pauses moves past that delay; the purchase reaches AppsFlyer only after
        // the query.
        idleSkippingRetryPauses(() -> AppsFlyerLib.standInLog.toString().contains("af_purchase"));
        assertTrue(AppsFlyerLib.standInLog.contains("logEvent first_purchase {af_order_id=" + sdkOrderId + "}"));
        // Exactly one message: the later query and analytics steps send the game nothing more.
        assertEquals(game.results.toString(), 1, game.results.size());
    }

    @Test
    public void playPurchaseIsUnpaidByDefault() throws Exception {
        inGame();
        // the user is not charged: the flow ends USER_CANCELED and the game hears so
        assertEquals("1001 purchases canceled", buyAndWait("cp-2", "gems_100"));
        // The order still goes out once; the cancel comes from the store flow after the order
        // exists.
        assertEquals(1, BackendStandIn.requests("order/create").size());
        assertTrue(BackendStandIn.requests("order/client/notify").isEmpty());
        assertTrue(StandInStore.ownedPurchases().isEmpty());
        // The loading dialog is dismissed on the cancel path too, not only on success.
        assertFalse(PurchaseManager.loadingDialog.isShowing());
    }

    @Test
    public void restoreNotifiesAnOwnedPurchaseAgainWithoutMessages() throws Exception {
        inGame();
        // paid, but the server refuses the notify (after its retries): the purchase stays owned
        BackendStandIn.refuseNotify = true;
        StandInStore.payNextFlow();
        buy("cp-3", "gems_100");
        idleSkippingRetryPauses(() -> !game.results.isEmpty());
        // The game hears 1001 even though the store was paid, because the server never confirmed
        // the payment.
        assertEquals("[1001 OrderPollTask notify: Payment could not be verified]", game.results.toString());
        // Three attempts: the first notify and two retries.
        assertEquals(3, BackendStandIn.requests("order/client/notify").size());
        // An unconfirmed purchase is not consumed, which is what lets it be restored later.
        assertEquals(1, StandInStore.ownedPurchases().size());
        // the billing connection drops; on resume the next connection sends it again (still refused)
        PurchaseManager.billingClient.endConnection();
        controller.pause().resume();
        // Six is the first three plus three more. Waiting for the last reply makes sure the final
        // refused attempt has finished before the flag changes.
        idleSkippingRetryPauses(() -> BackendStandIn.requests("order/client/notify").size() == 6
                && BackendStandIn.last("order/client/notify").reply != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PurchaseManager.billingClient.isReady());
        // the server accepts now; on resume with a ready client PurchaseRestoreTimer retries after 5 s
        BackendStandIn.refuseNotify = false;
        controller.pause().resume();
        // Four seconds, then one more, bracket the 5 s delay: at 4 s there are still 6 requests,
        // and only after the fifth second does the seventh go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(6, BackendStandIn.requests("order/client/notify").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil(() -> StandInStore.ownedPurchases().isEmpty());
        assertEquals(0, BackendStandIn.last("order/client/notify").code());
        idleSkippingRetryPauses(() -> BackendStandIn.last("order/query") != null && BackendStandIn.last("order/query").reply != null);
        // the game heard of none of it
        assertEquals(1, game.results.size());
    }

    @Test
    public void subPackagePaysOnTheWebPage() throws Exception {
        BackendStandIn.webPay = true;
        inGame();
        // no billing client at all in sub-package mode: the order goes out at once and its page shows
        assertNull(PurchaseManager.billingClient);
        buy("cp-4", "gems_100");
        PasswordDialog dialog = webDialog();
        String changeUrl = BackendStandIn.last("order/create").reply.getJSONObject("data").getString("changeUrl");
        // The dialog loads the changeUrl from the order's reply, not a fixed page.
        assertEquals(changeUrl, dialog.webView.getUrl());
        // its secure page loads no plain-http content
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, dialog.webView.getSettings().getMixedContentMode());
        // the page continues to the payment page, which reports off(3): paid
        toContinue(dialog, BackendStandIn.SDK + "/page/pay?step=2");
        // toContinue's argument becomes the payment page's URL, as the next assertion checks.
        CustomActivity page = payPage().get();
        assertEquals(BackendStandIn.SDK + "/page/pay?step=2", page.webView.getUrl());
        // off(3) counts as paid; only values up to 2 are failures, as
        // webPaymentResultsBecomePurchaseMessages shows.
        bridge(page).off(3);
        returnResult(page);
        // Code 1000 with an empty message; no store purchase is involved in web pay.
        assertEquals("[1000 ]", game.results.toString());
        // A paid result also dismisses the web dialog.
        assertFalse(dialog.isShowing());
        // a wallet app's link from the payment page opens as a browser's would
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView,
                "intent://pay?id=4#Intent;scheme=wallet;package=com.example.wallet;end"));
        Intent wallet = shadowOf(page).getNextStartedActivity();
        assertEquals("com.example.wallet", wallet.getPackage());
        assertTrue(wallet.hasCategory(Intent.CATEGORY_BROWSABLE));
        // the order is queried for analytics after its delay
        idleSkippingRetryPauses(() -> BackendStandIn.last("order/query") != null);
        // The query is for the same order, identified by the sdk order id from order/create's
        // reply.
        assertEquals(BackendStandIn.last("order/create").reply.getJSONObject("data").getString("sdkOrderId"),
                BackendStandIn.last("order/query").json.getString("sdkOrderId"));
    }

    @Test
    public void webPaymentResultsBecomePurchaseMessages() throws Exception {
        BackendStandIn.webPay = true;
        inGame();
        // toContinue("") closes the page and starts the Play flow (unpaid)
        buy("cp-5", "gems_100");
        PasswordDialog dialog = webDialog();
        toContinue(dialog, "");
        idleUntil(() -> !game.results.isEmpty());
        assertFalse(dialog.isShowing());
        assertEquals("1001 purchases canceled", game.results.get(0));
        // off(n) with n <= 2 is a failure with that code
        buy("cp-6", "gems_100");
        toContinue(webDialog(), "https://pay.example/1");
        CustomActivity page = payPage().get();
        // For values up to 2 the code becomes the game's result code and appears in the message:
        // off(1) gives "1 Purchase Failed: code=1".
        bridge(page).off(1);
        returnResult(page);
        assertEquals("1 Purchase Failed: code=1", game.results.get(1));
        // openFloat(data) fails the purchase and opens the user center with the data
        buy("cp-7", "gems_100");
        toContinue(webDialog(), "https://pay.example/2");
        page = payPage().get();
        // The data given to openFloat is appended to the user center URL after the role name.
        bridge(page).openFloat("&toCs=2");
        returnResult(page);
        assertEquals("1001 Purchase Failed", game.results.get(2));
        // The user center is started for result from MainActivity, not from the finished payment
        // page.
        Intent center = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UserCenterActivity.class.getName(), center.getComponent().getClassName());
        assertTrue(center.getStringExtra("url"), center.getStringExtra("url").endsWith("&roleName=Hero&toCs=2"));
        // back, cancel and a touch outside before done() give 0: no message, the web dialog stays
        buy("cp-8", "gems_100");
        dialog = webDialog();
        toContinue(dialog, "https://pay.example/3");
        ActivityController<CustomActivity> pageController = payPage();
        // Back gives result code 0, and code 0 produces no PURCHASE message.
        pageController.get().onBackPressed();
        assertEquals(0, shadowOf(pageController.get()).getResultCode());
        returnResult(pageController.get());
        // The same dialog is still showing, so it can start another payment page.
        toContinue(dialog, "https://pay.example/3");
        page = payPage().get();
        // The cancel view is looked up by its resource name.
        page.findViewById(page.getResources().getIdentifier("tv_cancel", "id", page.getPackageName())).performClick();
        assertEquals(0, shadowOf(page).getResultCode());
        returnResult(page);
        assertTrue(dialog.isShowing());
        // Still three: neither the back press nor the cancel added a message.
        assertEquals(3, game.results.size());
        // done() closes the web dialog ("com.yxoc.billing"); a touch outside then gives 12: "Purchase Canceled"
        toContinue(dialog, "https://pay.example/3");
        page = payPage().get();
        // done() closes the web dialog through the main looper, hence the idle before checking it.
        bridge(page).done();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // A touch at 5000, 5000 falls outside the page's window; after done() it gives result code
        // 12, which becomes "1001 Purchase Canceled".
        page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5000, 5000, 0));
        assertEquals(12, shadowOf(page).getResultCode());
        returnResult(page);
        assertEquals("1001 Purchase Canceled", game.results.get(3));
    }

    @Test
    public void webDialogClosesOnLogoutAndCancel() throws Exception {
        BackendStandIn.webPay = true;
        inGame();
        // the logout broadcast (heartbeat offline) closes the web dialog and the payment page
        buy("cp-9", "gems_100");
        PasswordDialog dialog = webDialog();
        toContinue(dialog, "https://pay.example/4");
        CustomActivity page = payPage().get();
        // The logout broadcast goes through the local broadcast manager, the same channel the
        // heartbeat's offline reply uses.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.yxoc.logout"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(page.isFinishing());
        // Closing because of logout sends the game no message.
        assertTrue(game.results.isEmpty());
        // its close button cancels: "Purchase Canceled"
        buy("cp-10", "gems_100");
        dialog = webDialog();
        // Unlike logout, the close button does report a cancel to the game.
        dialog.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("[1001 Purchase Canceled]", game.results.toString());
    }

    @Test
    public void webPageDialogBuysOnlyFromItsOwnOrigin() throws Exception {
        inGame();
        // the user center asks for a page (10102): WebPageDialog shows it
        String url = BackendStandIn.SDK + "/page/activity?id=7";
        // Called directly as though the user center had returned: request code 10100 with result
        // 10102 and the page URL.
        activity.onActivityResult(10100, 10102, new Intent().putExtra("url", url));
        // The dialog is read at once with no idling, so it is shown synchronously inside
        // onActivityResult.
        WebPageDialog dialog = (WebPageDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebPageDialog.JsBridge bridge = (WebPageDialog.JsBridge) shadowOf(dialog.webView).getJavascriptInterface("android");
        String json = "{\"cpOrderId\":\"cp-11\",\"productId\":\"gems_500\",\"productName\":\"Chest\",\"amount\":4.99,\"cpExtra\":\"e\"}";
        // a page of another origin is ignored
        dialog.webView.loadUrl("https://other.example/page/activity?id=7");
        // The throttle is reset so the only reason for a refusal is the origin.
        YXOCenter.getInstance().lastActionTime = 0;
        bridge.toContinue(json);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertNull(BackendStandIn.last("order/create"));
        // back on its own origin, the page's order starts a purchase in USD
        dialog.webView.loadUrl(BackendStandIn.SDK + "/page/activity?step=2");
        // The same bridge object works once the page is back on the SDK host. The JSON fields
        // cpOrderId, amount and cpExtra map to orderId, amount and the extra.
        bridge.toContinue(json);
        idleUntil(() -> !game.results.isEmpty());
        assertFalse(dialog.isShowing());
        JSONObject create = BackendStandIn.last("order/create").json;
        assertEquals("cp-11", create.getString("orderId"));
        assertEquals("gems_500", create.getString("productId"));
        assertEquals("USD", create.getString("currency"));
        // A delta of 0: the amount must arrive exactly as given.
        assertEquals(4.99, create.getDouble("amount"), 0);
        assertEquals("[1001 purchases canceled]", game.results.toString());
    }

    @Test
    public void purchaseChecksRefuseWith1001() throws Exception {
        // not logged in, then logged in without a role
        assertEquals("1001 Not in game yet", buyAndWait("cp-12", "gems_100"));
        // buyAndWait does not reset the throttle, so it is reset before the second attempt.
        YXOCenter.getInstance().lastActionTime = 0;
        loginAsTourist();
        // A login without a reported role is still refused.
        assertEquals("1001 Not in game yet", buyAndWait("cp-12", "gems_100"));
        report(7);
        // an empty order or product id
        assertEquals("1001 purchase params is empty", buyAndWait("", "gems_100"));
        assertEquals("1001 purchase params is empty", buyAndWait("cp-12", ""));
        // a second purchase within 2 s
        buy("cp-12", "gems_100");
        module().purchase("{\"orderId\":\"cp-13\",\"productId\":\"gems_100\",\"productName\":\"Gems\","
                + "\"productPrice\":0.99,\"currency\":\"USD\",\"extra\":\"\"}");
        // Four earlier messages plus these two. The refusal arrives first (index 4) because the
        // first purchase is still waiting on its order and store flow.
        idleUntil(() -> game.results.size() == 6);
        assertEquals("1001 Frequently call purchase", game.results.get(4));
        assertEquals("1001 purchases canceled", game.results.get(5));
        // The throttled purchase never created an order.
        assertEquals(1, BackendStandIn.requests("order/create").size());
        // billing not connected: the client reconnects and the game is told to retry
        PurchaseManager.billingClient.endConnection();
        // A purchase with no connection is refused and starts a reconnect; the next assertion
        // shows the client is ready again once the message has arrived.
        assertEquals("1001 Google IAP re-initializing...", buyAndWait("cp-14", "gems_100"));
        assertTrue(PurchaseManager.billingClient.isReady());
        // a pending payment is not a purchase; it stays owned and is not notified
        StandInStore.pendNextFlow();
        // Purchase state 2 (pending) is reported as a failure carrying that state.
        assertEquals("1001 onPurchaseState: 2", buyAndWait("cp-15", "gems_100"));
        // A pending purchase stays owned and is not consumed.
        assertEquals(1, StandInStore.ownedPurchases().size());
        assertTrue(BackendStandIn.requests("order/client/notify").isEmpty());
    }

    @Test
    public void orderRefusalsShowTheServerMessage() throws Exception {
        inGame();
        // codes 513-999: a dialog whose left button opens the user center at customer service
        BackendStandIn.refuseOrder = 600;
        // The game's message carries the server's own text.
        assertEquals("1001 This account cannot pay at the moment", buyAndWait("cp-16", "gems_100"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MessageDialog && dialog.isShowing());
        assertEquals("This account cannot pay at the moment", ((MessageDialog) dialog).messageView.getText().toString());
        ((MessageDialog) dialog).leftButton.performClick();
        assertFalse(dialog.isShowing());
        Intent center = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(center.getStringExtra("url"), center.getStringExtra("url").endsWith("&toCs=1"));
        // other codes: a toast
        BackendStandIn.refuseOrder = 1007;
        assertEquals("1001 This account cannot pay at the moment", buyAndWait("cp-17", "gems_100"));
        assertEquals("This account cannot pay at the moment", ShadowToast.getTextOfLatestToast());
        // The loading dialog is dismissed on refusals too.
        assertFalse(PurchaseManager.loadingDialog.isShowing());
    }
}

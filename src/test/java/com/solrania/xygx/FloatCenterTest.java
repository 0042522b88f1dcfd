/*
 * Drives the float icon and the user center end to end in a logged-in game. The touch helpers feed
 * MotionEvents to the icon's view, idleFor moves the paused main looper's clock forward for the
 * icon's timers, and dockOffset reads where a docking animation ends. tapFloatIcon logs in and
 * reports a role when no icon exists, taps the icon, builds UserCenterActivity from the Intent it
 * started and keeps that Intent in userCenterIntent. bridge returns the page's script interface,
 * and finishToGame passes the user center's result back to MainActivity, which is how the tests
 * reach the SDK's result handling. Small builders for WebResourceRequest, WebResourceError and
 * WebResourceResponse feed UserCenterWebViewClient directly.
 */
package com.solrania.xygx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.bumptech.glide.Glide;
import com.minolia.overseas.SDKListener;
import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.callback.BaseListener;
import com.minolia.overseas.ui.UserCenterActivity;
import com.minolia.proguard.FloatIcon;
import com.minolia.proguard.FloatManager;
import com.minolia.proguard.PurchaseManager;
import com.minolia.proguard.UserCenterWebViewClient;
import com.minolia.proguard.UserDatabase;
import com.minolia.proguard.WebPageDialog;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

import standin.backend.BackendStandIn;

/** The float icon, the user center and its results, openUrl, quit and teardown. */
public class FloatCenterTest extends AppTestBase {
    /**
     * Set by tapFloatIcon and read both by finishToGame, to match the result to its request, and
     * by the URL checks.
     */
    private Intent userCenterIntent;

    /**
     * Advances the main looper's clock by millis and runs every task that falls due, so timers
     * fire without real waiting.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger on the view at raw screen position (x, y). */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Evaluates the animation at its own end time and returns the horizontal translation of the
     * final matrix, e.g. minus half the icon's width when it has docked left.
     */
    private static float dockOffset(Animation animation) {
        Transformation t = new Transformation();
        animation.getTransformation(animation.getStartTime() + animation.getDuration(), t);
        float[] values = new float[9];
        t.getMatrix().getValues(values);
        return values[Matrix.MTRANS_X];
    }

    /** Logs in, reports the role and taps the float icon; returns the user center built from the Intent it started. */
    private UserCenterActivity tapFloatIcon() {
        // Logs in and reports entering a role only when no icon exists yet, so later calls reuse
        // the icon and role already there.
        if (FloatManager.instance == null) {
            loginAsTourist();
            report(7);
            idleUntil(() -> FloatManager.instance != null);
        }
        View icon = FloatManager.instance.imageView;
        // Kept to prove below that a tap leaves the window where it was.
        int x = FloatManager.instance.layoutParams.x;
        // a wobble under the touch slop is still a tap
        touch(icon, MotionEvent.ACTION_DOWN, 30, 300);
        touch(icon, MotionEvent.ACTION_MOVE, 33, 302);
        touch(icon, MotionEvent.ACTION_UP, 31, 300);
        // x is unchanged, so the wobble was taken as a tap and not a drag.
        assertEquals(x, FloatManager.instance.layoutParams.x);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10100, started.requestCode);
        userCenterIntent = started.intent;
        // setup runs onCreate, so the returned activity has already loaded the Intent's url into
        // its WebView.
        return Robolectric.buildActivity(UserCenterActivity.class, started.intent).setup().get();
    }

    /** The page's "android" bridge as its script sees it. */
    private static UserCenterActivity.JsBridge bridge(UserCenterActivity center) {
        // The object registered with addJavascriptInterface under android, cast back to the
        // activity's JsBridge.
        return (UserCenterActivity.JsBridge) shadowOf(center.webView).getJavascriptInterface("android");
    }

    /** Hands the user center's result to the game as the system does. */
    private void finishToGame(UserCenterActivity center) {
        // isFinishing shows that finishWith or onBackPressed has run.
        assertTrue(center.isFinishing());
        // Delivers the user center's result code and data to the game activity's onActivityResult
        // for the matching request.
        shadowOf(activity).receiveResult(userCenterIntent, shadowOf(center).getResultCode(), shadowOf(center).getResultIntent());
        // Idling runs whatever that result handling posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void reload(UserCenterActivity center) {
        center.findViewById(center.getResources().getIdentifier("bt_reload_uc", "id", center.getPackageName())).performClick();
    }

    /**
     * Only the URL and the main-frame flag vary, and the client's tips decision depends on that
     * flag.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * A connection-refused failure, as when the server cannot be reached at all.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
    }

    private static WebResourceResponse status(int code) {
        // A response with the given status code and an empty body.
        return new WebResourceResponse("text/html", "utf-8", code, "status " + code, Map.of(), new ByteArrayInputStream(new byte[0]));
    }

    @Test
    public void floatIconDocksFollowsADragAndOpensTheUserCenter() {
        Glide.tearDown(); // Glide outlives a Robolectric test: load without the last test's memory cache
        loginAsTourist();
        idleUntil(() -> FloatManager.instance != null);
        FloatIcon icon = FloatManager.instance;
        // the login's floatImgs came from the backend through Glide; the icon shows the normal one
        for (String image : new String[]{"normal", "left", "right"}) {
            // Exactly one request for each of the three images.
            assertEquals(1, BackendStandIn.requests("img/float_" + image + ".png").size());
        }
        assertNotNull(icon.drawables.get(0));
        // The same Drawable object as drawables[0], the normal image.
        assertSame(icon.drawables.get(0), icon.imageView.getDrawable());
        assertTrue(icon.floatView.isAttachedToWindow());
        // untouched for 1.5 s it slides half its width off the left edge and shows the left image
        idleFor(1400);
        assertTrue(icon.idle);
        idleFor(700);
        assertFalse(icon.idle);
        // Docked left, the icon ends shifted left by half its width, e.g. -40 for an 80 px wide
        // image.
        assertEquals(-icon.imageView.getWidth() / 2f, dockOffset(icon.imageView.getAnimation()), 0.01);
        assertSame(icon.drawables.get(1), icon.imageView.getDrawable());
        // a drag moves the window and, let go on the right half, snaps it to the right edge
        int y = icon.layoutParams.y;
        touch(icon.imageView, MotionEvent.ACTION_DOWN, 10, 300);
        // The touch alone brings back the normal image before any move.
        assertSame(icon.drawables.get(0), icon.imageView.getDrawable());
        touch(icon.imageView, MotionEvent.ACTION_MOVE, 100, 320);
        touch(icon.imageView, MotionEvent.ACTION_MOVE, 250, 340);
        // The window follows the finger: x goes 10 to 250, +240 from the docked x of 0, and y goes
        // 300 to 340, +40.
        assertEquals(240, icon.layoutParams.x);
        assertEquals(y + 40, icon.layoutParams.y);
        touch(icon.imageView, MotionEvent.ACTION_UP, 250, 340);
        // Released on the right half, the icon takes side 2.
        assertEquals(2, icon.side);
        // On the right, x is set to screenWidth + 1; on the left, x is 0 with side 1.
        assertEquals(icon.screenWidth + 1, icon.layoutParams.x);
        idleFor(2100);
        // Docked right, the icon ends shifted right by half its width and shows the right image.
        assertEquals(icon.imageView.getWidth() / 2f, dockOffset(icon.imageView.getAnimation()), 0.01);
        assertSame(icon.drawables.get(2), icon.imageView.getDrawable());
        // let go on the left half it snaps back to the left edge
        touch(icon.imageView, MotionEvent.ACTION_DOWN, 300, 340);
        touch(icon.imageView, MotionEvent.ACTION_MOVE, 60, 340);
        touch(icon.imageView, MotionEvent.ACTION_UP, 60, 340);
        assertEquals(1, icon.side);
        assertEquals(0, icon.layoutParams.x);
        // a tap hides the icon and opens the user center for the reported role
        report(7);
        // The float URL that the tourist login's reply gave the SDK.
        String floatUrl = BackendStandIn.last("user/sdk/login/tourist").reply.optJSONObject("data").optString("floatUrl");
        tapFloatIcon();
        assertEquals(View.GONE, icon.floatView.getVisibility());
        // The role goes after the float URL as serverId, roleId and roleName, taken from the
        // report's s1, 12345 and Hero.
        assertEquals(floatUrl + "&serverId=s1&roleId=12345&roleName=Hero", userCenterIntent.getStringExtra("url"));
    }

    @Test
    public void userCenterFollowsThePageAndReloadsAfterAFailure() {
        UserCenterActivity center = tapFloatIcon();
        String url = userCenterIntent.getStringExtra("url");
        ShadowWebView page = shadowOf(center.webView);
        UserCenterWebViewClient client = (UserCenterWebViewClient) page.getWebViewClient();
        assertEquals(url, page.getLastLoadedUrl());
        // the line follows the page's progress while it loads
        client.onPageStarted(center.webView, url, null);
        assertEquals(View.VISIBLE, center.loadingBar.getVisibility());
        page.getWebChromeClient().onProgressChanged(center.webView, 40);
        // The chrome client passes 40 straight to the bar.
        assertEquals(40f, center.loadingBar.getProgress(), 0);
        page.getWebChromeClient().onProgressChanged(center.webView, 100);
        client.onPageFinished(center.webView, url);
        assertEquals(View.GONE, center.loadingBar.getVisibility());
        // the main page failing shows the tips; their button loads the page again
        client.onReceivedHttpError(center.webView, request(url, true), status(500));
        assertEquals(View.VISIBLE, center.tipsLayout.getVisibility());
        assertEquals(View.GONE, center.webContainer.getVisibility());
        assertEquals("about:blank", page.getLastLoadedUrl());
        reload(center);
        assertEquals(View.GONE, center.tipsLayout.getVisibility());
        assertEquals(View.VISIBLE, center.webContainer.getVisibility());
        // The reload clears the cache before it loads the URL again.
        assertTrue(page.wasClearCacheCalled());
        assertEquals(url, page.getLastLoadedUrl());
    }

    @Test
    public void userCenterUrlCarriesTheCurrentRole() {
        loginAsTourist();
        idleUntil(() -> FloatManager.instance != null);
        // The URL the user center starts from before any role parameters are added.
        String floatUrl = FloatManager.baseUrl;
        // no role reported yet: the float's url alone
        tapFloatIcon();
        // With no role reported, the URL gets nothing appended.
        assertEquals(floatUrl, userCenterIntent.getStringExtra("url"));
        // extra parameters follow the role; a full url replaces the float's url
        report(7);
        // Extra parameters starting with & go after the float URL and the role.
        FloatManager.openUserCenter(activity, "&toCs=1");
        String role = "&serverId=s1&roleId=12345&roleName=Hero";
        assertEquals(floatUrl + role + "&toCs=1", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        // A full URL replaces the float URL, and the role is still appended to it.
        FloatManager.openUserCenter(activity, BackendStandIn.SDK + "/page/cs?code=600");
        assertEquals(BackendStandIn.SDK + "/page/cs?code=600" + role, shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        // the role's exit clears it again
        report(9);
        FloatManager.openUserCenter(activity, "");
        assertEquals(floatUrl, shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void userCenterPageErrorsAndLinks() {
        UserCenterActivity center = tapFloatIcon();
        String url = userCenterIntent.getStringExtra("url");
        ShadowWebView page = shadowOf(center.webView);
        UserCenterWebViewClient client = (UserCenterWebViewClient) page.getWebViewClient();
        // a missing favicon, a 403 and a failed frame leave the page
        client.onReceivedHttpError(center.webView, request(BackendStandIn.SDK + "/favicon.ico", false), status(404));
        // Unlike the 500 in the other test, a 403 on the main frame also leaves the page.
        client.onReceivedHttpError(center.webView, request(url, true), status(403));
        client.onReceivedError(center.webView, request(BackendStandIn.SDK + "/frame", false), error());
        assertEquals(View.GONE, center.tipsLayout.getVisibility());
        assertEquals(url, page.getLastLoadedUrl());
        // a link to another app goes to the system; a web link is followed and is what reload loads
        assertTrue(client.shouldOverrideUrlLoading(center.webView, request("mailto:help@example.com", true)));
        assertEquals("mailto:help@example.com", shadowOf(center).getNextStartedActivity().getDataString());
        // false lets the WebView follow the link, and the client records it as the URL that reload
        // loads.
        assertFalse(client.shouldOverrideUrlLoading(center.webView, request(BackendStandIn.SDK + "/page/cs", true)));
        // the main page not reached at all shows the tips too
        client.onReceivedError(center.webView, request(BackendStandIn.SDK + "/page/cs", true), error());
        assertEquals(View.VISIBLE, center.tipsLayout.getVisibility());
        reload(center);
        // Reload loads the page the user followed, not the URL the user center opened with.
        assertEquals(BackendStandIn.SDK + "/page/cs", page.getLastLoadedUrl());
    }

    @Test
    public void userCenterResultsReachTheGame() {
        UserCenterActivity center = tapFloatIcon();
        FloatIcon icon = FloatManager.instance;
        // back: the float icon comes back
        center.onBackPressed();
        finishToGame(center);
        assertEquals(View.VISIBLE, icon.floatView.getVisibility());
        // openPage(url): that page in a WebPageDialog, the icon back as well
        center = tapFloatIcon();
        // openPage finishes with 10102 and the URL in the url extra.
        bridge(center).openPage(BackendStandIn.SDK + "/page/activity?id=1");
        finishToGame(center);
        // The game side opened the page in a WebPageDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof WebPageDialog);
        assertEquals(BackendStandIn.SDK + "/page/activity?id=1",
                shadowOf(((WebPageDialog) ShadowDialog.getLatestDialog()).webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, icon.floatView.getVisibility());
        // closeFloat(): the icon goes for good
        center = tapFloatIcon();
        // closeFloat finishes with 10100.
        bridge(center).closeFloat();
        finishToGame(center);
        // The icon is removed from the window and the manager's instance is dropped.
        assertNull(FloatManager.instance);
        assertFalse(icon.floatView.isAttachedToWindow());
        // logout(): the game's onLogout resolves its promise after the exit report
        JsPromise loggedOut = new JsPromise();
        // Registers the game's logout promise before the user center is opened.
        module().wd_logoutCallBack(loggedOut);
        // With the icon gone it cannot be tapped, so the user center is opened directly, still for
        // a result.
        FloatManager.openUserCenter(activity, "");
        userCenterIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        center = Robolectric.buildActivity(UserCenterActivity.class, userCenterIntent).setup().get();
        // logout finishes with 10101.
        bridge(center).logout();
        finishToGame(center);
        // The promise resolves with 1.
        assertEquals(1, loggedOut.value);
        assertEquals(YXOCenter.Status.Logouted, YXOCenter.getInstance().getStatus());
        // An exit report of type 9 follows the logout.
        idleUntil(() -> BackendStandIn.last("report/role").json.optInt("dataType") == 9);
    }

    @Test
    public void facebookBindFromThePageAnswersItsBindCallBack() {
        UserCenterActivity center = tapFloatIcon();
        // the page asks; the Facebook sign-in starts from the user center
        bridge(center).bindFacebook();
        ShadowActivity.IntentForResult signIn = shadowOf(center).getNextStartedActivityForResult();
        assertEquals("standin.facebook.LOGIN", signIn.intent.getAction());
        // the user cancels: the page hears nothing
        String before = shadowOf(center.webView).getLastLoadedUrl();
        // Sent back to the user center, whose onActivityResult forwards it to the callback
        // manager.
        shadowOf(center).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals(before, shadowOf(center.webView).getLastLoadedUrl());
        // asked again and signed in: the token goes to the page as Facebook's login type 5
        bridge(center).bindFacebook();
        signIn = shadowOf(center).getNextStartedActivityForResult();
        // The result carries the access_token and user_id extras.
        shadowOf(center).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "fb-token-1").putExtra("user_id", "fb-user"));
        // The token reaches the page as a javascript: URL calling bindCallBack with login type 5.
        assertEquals("javascript:bindCallBack('5', 'fb-token-1')", shadowOf(center.webView).getLastLoadedUrl());
    }

    @Test
    public void openUrlViewsOnlyAUrlGivenAsJson() {
        // The JSON's url field becomes the data of an ACTION_VIEW Intent.
        module().openUrl("{\"url\":\"https://example.com/news?id=7\"}");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news?id=7", view.getDataString());
        // plain text or JSON without a url opens nothing
        module().openUrl("https://example.com/news?id=7");
        module().openUrl("{\"link\":\"https://example.com\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backAsksBeforeQuittingAndReportsTheRoleExit() {
        // before any role: Yes ends the game with nothing to report
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the Yes handler, which ends the process; ShadowProcess records the kill.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Cleared so the No case below can check that nothing was killed.
        ShadowProcess.clearKilledProcesses();
        loginAsTourist();
        report(7);
        // No keeps the game
        activity.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog asks exactly "Quit Game ?".
        assertEquals("Quit Game ?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // Choosing No sends no exit report.
        assertTrue(BackendStandIn.requests("report/role").stream().noneMatch(r -> r.json.optInt("dataType") == 9));
        // Yes reports the exit of the last role, then ends the process
        activity.onBackPressed();
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing Yes sends the exit report for role 12345 and ends the process.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        idleUntil(() -> BackendStandIn.last("report/role").json.optInt("dataType") == 9);
        // The roleId in the report is the string "12345", even though report() sent role_id as a
        // number.
        assertEquals("12345", BackendStandIn.last("report/role").json.optString("roleId"));
    }

    @Test
    public void resumeAndDestroyFollowTheSdk() {
        loginAsTourist();
        idleUntil(() -> FloatManager.instance != null);
        // resumed with billing connected: a restore pass 5 s later
        int passes = ShadowLog.getLogsForTag("YXOverseas").size();
        controller.pause().resume();
        // 5.1 s is just past the 5 s delay of the restore pass.
        idleFor(5100);
        assertTrue(ShadowLog.getLogsForTag("YXOverseas").stream().skip(passes)
                .anyMatch(l -> l.msg.contains("queryPurchases result code")));
        // resumed with billing disconnected: it connects again
        PurchaseManager.billingClient.endConnection();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The resume reconnected billing.
        assertTrue(PurchaseManager.billingClient.isReady());
        // in sub-package mode (web payment only) a resume leaves billing alone
        PurchaseManager.billingClient.endConnection();
        // In sub-package mode the resume skips the reconnect, so billing stays disconnected.
        PurchaseManager.subPackage = true;
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PurchaseManager.billingClient.isReady());
        // Reset so the teardown below runs in normal mode.
        PurchaseManager.subPackage = false;
        // destroyed: database closed, billing ended, icon gone, listeners detached, status Default
        BillingClient billing = PurchaseManager.billingClient;
        SDKListener listener = YXOCenter.getInstance().listeners.get(0);
        SQLiteDatabase db = UserDatabase.dbHelper.getReadableDatabase();
        // Destroying the game activity runs the SDK's teardown.
        controller.pause().stop().destroy();
        assertNull(UserDatabase.dbHelper);
        assertFalse(db.isOpen());
        assertNull(PurchaseManager.billingClient);
        assertFalse(billing.isReady());
        assertNull(FloatManager.instance);
        assertTrue(YXOCenter.getInstance().listeners.isEmpty());
        // No entry in the container still refers to the listener that was registered.
        assertTrue(BaseListener.mContainer.stream().noneMatch(r -> r.get() == listener));
        assertEquals(YXOCenter.Status.Default, YXOCenter.getInstance().getStatus());
        // so a new game activity starts the SDK afresh
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idleUntil(() -> YXOCenter.getInstance().getStatus() == YXOCenter.Status.Initialized);
        assertNotNull(UserDatabase.dbHelper);
    }
}

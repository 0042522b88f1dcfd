/*
 * Walks the SDK's login flows end to end under Robolectric: the tests call the React module as
 * JavaScript would and press dialog views by resource name as a user would. They then check the
 * promise, the saved user in UserDatabase, YXOCenter's status and the requests recorded by
 * BackendStandIn. The static helpers, also imported by LoginErrorsTest, all run through the main
 * looper: click and login idle it after acting, while shown, restart and the tests wait on
 * conditions through idleUntil. Login calls must be spaced by the SDK's three-second pause, so the
 * helpers that log in again call waitOutLoginPause first. Tests that log in more than once keep
 * the current promise in a one-element array that otherAccount refreshes.
 */
package com.solrania.xygx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.ui.FindPwdActivity;
import com.minolia.proguard.AccountListDialog;
import com.minolia.proguard.AnalyticsTracker;
import com.minolia.proguard.FloatManager;
import com.minolia.proguard.LoginDialog;
import com.minolia.proguard.LoginSelectDialog;
import com.minolia.proguard.MessageDialog;
import com.minolia.proguard.ProtocolDialog;
import com.minolia.proguard.RegisterDialog;
import com.minolia.proguard.UserBean;
import com.minolia.proguard.UserDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendStandIn;

/** The first login (tourist, account, register, protocol, forgotten password, Google / Facebook /
 *  LINE), the login again (token, account list) and the logout, driven as JavaScript and the user do. */
public class LoginTest extends AppTestBase {

    /**
     * Idles after the click so work posted by it, such as showing the next dialog or a toast, has
     * run before the caller looks.
     */
    static void click(Dialog dialog, String name) {
        find(dialog, name).performClick();
        idle();
    }

    /**
     * Does not idle: nothing reads the field until a later click is handled.
     */
    static void type(Dialog dialog, String name, String text) {
        ((EditText) find(dialog, name)).setText(text);
    }

    /**
     * Sets the box without idling; the form reads it when the next click is handled.
     */
    static void tick(Dialog dialog) {
        ((CheckBox) find(dialog, "check_protocol")).setChecked(true);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the text of the most recent toast shown in the test, which need not come from the
     * last action.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The data of the stand-in's latest reply on this path. */
    static JSONObject reply(String path) {
        // optJSONObject gives null when the recorded reply has no data object, and callers then
        // fail at their first opt call.
        return BackendStandIn.last(path).reply.optJSONObject("data");
    }

    /** The dialog of this type now on top and showing. */
    @SuppressWarnings("unchecked")
    static <D extends Dialog> D shown(Class<D> type) {
        // Both parts are needed: the latest dialog may have the right type but be dismissed
        // already, or be showing but of another type. The cast below matches because the type was
        // just checked.
        idleUntil(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return (D) ShadowDialog.getLatestDialog();
    }

    /** JavaScript asks for a login. */
    static JsPromise login() {
        JsPromise promise = new JsPromise();
        // Idling after the call lets the SDK show its dialog or settle the promise before the
        // caller checks.
        MainReactManager.getInstance().getMainReactModule().login(promise);
        idle();
        return promise;
    }

    /** The SDK takes a login call only 3 s after the last one: let that time pass. */
    static void waitOutLoginPause() throws InterruptedException {
        // lastActionTime is treated as seconds: adding 3 and multiplying by 1000 gives the first
        // allowed moment in milliseconds. For example, lastActionTime 1000 and a clock at 1001500
        // ms give a wait of 1003000 − 1001500 = 1500 ms. A wait of zero or less means the pause is
        // over and no sleep happens.
        long wait = (YXOCenter.getInstance().lastActionTime + 3) * 1000 - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
    }

    /** JavaScript logs out, then asks for a login again once the SDK allows it. */
    static JsPromise logoutAndLoginAgain() throws InterruptedException {
        // Idling lets the logout run on the main looper before the wait is computed from
        // lastActionTime.
        MainReactManager.getInstance().getMainReactModule().logout();
        idle();
        waitOutLoginPause();
        return login();
    }

    /** The game starts again with what it saved: a new MainActivity, initialized once more. */
    static ActivityController<MainActivity> restart(ActivityController<MainActivity> old) {
        // The old activity goes through pause, stop and destroy before the new one is built, so
        // only what persisted, such as the users saved in UserDatabase, carries over.
        old.pause().stop().destroy();
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        // setup runs create, start and resume, and waiting for Initialized lets callers log in
        // right away; callers must also take the new activity from the returned controller.
        idleUntil(() -> YXOCenter.getInstance().getStatus() == YXOCenter.Status.Initialized);
        return started;
    }

    /** From the login choice: the account row, sign up, the form filled (ticked if asked) and sent. */
    static RegisterDialog register(LoginSelectDialog select, String name, String pwd1, String pwd2, boolean tick) {
        // The form is reached through the choice's account row and the login form's sign-up link;
        // the dialog is returned even after sending, so callers can check whether it stayed open.
        click(select, "btn_account");
        click(shown(LoginDialog.class), "tv_sign_up");
        RegisterDialog dialog = shown(RegisterDialog.class);
        type(dialog, "et_name", name);
        type(dialog, "et_pwd1", pwd1);
        type(dialog, "et_pwd2", pwd2);
        if (tick) tick(dialog);
        click(dialog, "btn_register");
        return dialog;
    }

    /** The user taps a sign-in row; its screen is started for result and answered as given. Returns the Intent started. */
    static Intent signIn(LoginSelectDialog select, String button, int requestCode, int resultCode, Intent answer) {
        // Fetched before the click because this activity starts the sign-in screen and must
        // receive its result.
        Activity activity = WebActivityManager.getInstance().getActivity();
        click(select, button);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // receiveResult hands the result to the activity's onActivityResult; idling after lets the
        // SDK act on it, for instance by sending the token to the backend.
        shadowOf(activity).receiveResult(started.intent, resultCode, answer);
        idle();
        return started.intent;
    }

    /** After a logout: the account list's "other account" back to the login choice, box ticked. */
    static LoginSelectDialog otherAccount(JsPromise[] promise) throws InterruptedException {
        // The old promise is already settled, so writing the new one into promise[0] lets the
        // caller follow the login this logout starts.
        promise[0] = logoutAndLoginAgain();
        click(shown(AccountListDialog.class), "tv_other_user");
        LoginSelectDialog select = shown(LoginSelectDialog.class);
        tick(select);
        return select;
    }

    /** Row i of the account list as laid out on screen. */
    static View row(AccountListDialog dialog, int i) {
        idle();
        // Idles first so the list has been laid out; getChildAt gives null for a row that is not
        // there, which then fails at the caller's findViewById.
        return dialog.userListView.getChildAt(i);
    }

    static String text(View view, String name) {
        return ((TextView) view.findViewById(id(name))).getText().toString();
    }

    @Test
    public void touristLoginSavesTheUserAndResolvesTheToken() {
        // Waits for the analytics event names before snapshotting the log size, so only events
        // sent by this login are examined below.
        idleUntil(() -> AnalyticsTracker.eventNames != null);
        int afBefore = AppsFlyerLib.standInLog.size();
        String token = loginAsTourist();
        // the JS promise got the stand-in's token; the SDK is logged in with it
        JSONObject data = reply("user/sdk/login/tourist");
        assertEquals(data.optString("token"), token);
        assertEquals(YXOCenter.Status.Logined, YXOCenter.getInstance().getStatus());
        assertEquals(token, YXOCenter.getInstance().getToken());
        // the user is saved in SQLite; the welcome toast names it
        UserBean saved = UserDatabase.getLastLoginUser();
        assertEquals(data.optLong("userId"), saved.uid);
        assertEquals(token, saved.token);
        assertEquals(data.optString("userName"), saved.uname);
        // The welcome toast uses its own view, so its text is read from tv_toast rather than from
        // the toast's text.
        assertEquals(saved.uname + " logged in successfully", text(ShadowToast.getLatestToast().getView(), "tv_toast"));
        // the float icon is built from floatUrl and the three floatImgs, loaded from the stand-in
        idleUntil(() -> FloatManager.instance != null);
        assertEquals(data.optString("floatUrl"), FloatManager.baseUrl);
        assertEquals(3, FloatManager.instance.drawables.size());
        assertNotNull(FloatManager.instance.drawables.get(0));
        // a new account (isReg 1): the registration event goes out before the login event
        String events = String.join("\n", AppsFlyerLib.standInLog.subList(afBefore, AppsFlyerLib.standInLog.size()));
        // The registration event must be found, and the login event must come after it in the
        // joined log.
        int reg = events.indexOf("logEvent af_complete_registration");
        assertTrue(events, reg >= 0 && events.indexOf("logEvent af_login") > reg);
    }

    @Test
    public void aLoginWithoutFloatImagesGivesTheIconItsOwnAndGoesOn() {
        idleUntil(() -> AnalyticsTracker.eventNames != null);
        BackendStandIn.floatImgs = false;
        String token = loginAsTourist();
        assertEquals(reply("user/sdk/login/tourist").optString("token"), token);
        idleUntil(() -> FloatManager.instance != null);
        // Without floatImgs, drawables stays null, yet the icon still appears and the af_login
        // event shows the login went on.
        assertNull(FloatManager.instance.drawables);
        assertTrue(AppsFlyerLib.standInLog.stream().anyMatch(s -> s.startsWith("logEvent af_login")));
    }

    @Test
    public void registerMakesTheAccountAndLogsIn() {
        JsPromise promise = login();
        RegisterDialog dialog = register(shown(LoginSelectDialog.class), "player01", "secret123", "secret123", true);
        idleUntil(promise::settled);
        // loginByAccount went out with isRegister 1; the stand-in made the account
        assertEquals(1, BackendStandIn.last("user/sdk/login/account").json.optInt("isRegister"));
        assertEquals(1, reply("user/sdk/login/account").optInt("isReg"));
        assertEquals(reply("user/sdk/login/account").optString("token"), promise.value);
        assertEquals("player01", UserDatabase.getLastLoginUser().uname);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void accountLogsInThroughTheLoginForm() throws Exception {
        JsPromise[] promise = {login()};
        register(shown(LoginSelectDialog.class), "player01", "secret123", "secret123", true);
        idleUntil(promise[0]::settled);
        // otherAccount logs out the registered user and swaps promise[0] for the new login, which
        // the form below settles.
        click(otherAccount(promise), "btn_account");
        LoginDialog dialog = shown(LoginDialog.class);
        type(dialog, "et_name", "player01");
        type(dialog, "et_pwd", "secret123");
        click(dialog, "btn_login");
        idleUntil(promise[0]::settled);
        assertEquals(0, BackendStandIn.last("user/sdk/login/account").json.optInt("isRegister"));
        assertEquals(0, reply("user/sdk/login/account").optInt("isReg"));
        assertEquals(reply("user/sdk/login/account").optString("token"), promise[0].value);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void protocolPagesTickAndUntickTheBox() {
        login();
        LoginSelectDialog select = shown(LoginSelectDialog.class);
        CheckBox box = find(select, "check_protocol");
        TextView links = find(select, "tv_check_pr");
        Spanned text = (Spanned) links.getText();
        // the first span loads the user agreement; accept ticks the box
        text.getSpans(0, 1, ClickableSpan.class)[0].onClick(links);
        ProtocolDialog user = shown(ProtocolDialog.class);
        assertEquals(reply("user/sdk/init").optString("userProtocol"), shadowOf(user.webView).getLastLoadedUrl());
        click(user, "btn_pr_accept");
        assertTrue(box.isChecked());
        assertFalse(user.isShowing());
        // the second span loads the privacy policy; refuse unticks the box
        text.getSpans(text.length() - 1, text.length(), ClickableSpan.class)[0].onClick(links);
        ProtocolDialog privacy = shown(ProtocolDialog.class);
        assertEquals(reply("user/sdk/init").optString("privacyPolicy"), shadowOf(privacy.webView).getLastLoadedUrl());
        click(privacy, "btn_pr_refuse");
        assertFalse(box.isChecked());
    }

    @Test
    public void forgottenPasswordPageRefillsTheLoginForm() {
        login();
        click(shown(LoginSelectDialog.class), "btn_account");
        LoginDialog dialog = shown(LoginDialog.class);
        click(dialog, "tv_forget_pwd");
        // FindPwdActivity opens init's retrievePwd page
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FindPwdActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric records started activities without launching them, so the page is built here
        // from the recorded intent.
        FindPwdActivity page = Robolectric.buildActivity(FindPwdActivity.class, started).setup().get();
        assertEquals(reply("user/sdk/init").optString("retrievePwd"), shadowOf(page.webView).getLastLoadedUrl());
        // the page's over() sends name and password to the form, with a toast, and closes
        ((FindPwdActivity.PwdJsBridge) shadowOf(page.webView).getJavascriptInterface("android"))
                .over("{\"name\":\"player01\",\"pwd\":\"newsecret1\"}");
        idle();
        assertEquals("player01", dialog.nameInput.getText().toString());
        assertEquals("newsecret1", dialog.pwdInput.getText().toString());
        assertEquals("Password changed, please log in with the new one.", toast());
        assertTrue(page.isFinishing());
    }

    @Test
    public void googleFacebookAndLineSignInsLogIn() throws Exception {
        JsPromise[] promise = {login()};
        LoginSelectDialog select = shown(LoginSelectDialog.class);
        JSONObject config = reply("user/sdk/init").optJSONObject("thirdConfig");
        // init's thirdConfig gave all three ids: all three rows show
        for (String row : new String[]{"rl_google", "rl_fb", "rl_line"}) assertEquals(View.VISIBLE, find(select, row).getVisibility());
        tick(select);
        // each: started with its id from thirdConfig, answered, then loginByThirdParty(type, its token)
        Object[][] providers = {
                {3, "btn_google", 10081, new Intent().putExtra("id", "g-1").putExtra("id_token", "tok-3"), "client_id", "gpClientId"},
                {5, "btn_fb", 0xface, new Intent().putExtra("access_token", "tok-5").putExtra("user_id", "f-1"), "app_id", "fbAppId"},
                {6, "btn_line", 10082, new Intent().putExtra("access_token", "tok-6"), "channel_id", "lineChannelId"}};
        for (Object[] p : providers) {
            int type = (Integer) p[0];
            // Google comes first and uses the choice already open; each later provider needs a
            // logout and the other-account path, because the previous one left the SDK logged in.
            if (type > 3) select = otherAccount(promise);
            Intent started = signIn(select, (String) p[1], (Integer) p[2], Activity.RESULT_OK, (Intent) p[3]);
            assertEquals(config.optString((String) p[5]), started.getStringExtra((String) p[4]));
            idleUntil(promise[0]::settled);
            assertEquals(type, BackendStandIn.last("user/sdk/login/third").json.optInt("loginType"));
            assertEquals("tok-" + type, BackendStandIn.last("user/sdk/login/third").json.optString("thirdInfo"));
            assertEquals(reply("user/sdk/login/third").optString("token"), promise[0].value);
            assertEquals(type, UserDatabase.getLastLoginUser().loginType);
            assertFalse(select.isShowing());
        }
    }

    @Test
    public void savedUserLogsInByTokenWithoutADialog() throws Exception {
        String first = loginAsTourist();
        // the game starts again: only initialized, with the user saved
        controller = restart(controller);
        activity = controller.get();
        waitOutLoginPause();
        // Dialogs shown before the restart are counted first, so only those shown after it are
        // checked.
        int shownBefore = ShadowDialog.getShownDialogs().size();
        JsPromise promise = login();
        idleUntil(promise::settled);
        // the saved token went to user/sdk/login/token; no login dialog was shown
        assertEquals(first, BackendStandIn.last("user/sdk/login/token").json.optString("token"));
        assertEquals(reply("user/sdk/login/token").optString("token"), promise.value);
        for (Dialog d : ShadowDialog.getShownDialogs().subList(shownBefore, ShadowDialog.getShownDialogs().size())) {
            assertFalse(d.getClass().getSimpleName(), d instanceof LoginSelectDialog || d instanceof AccountListDialog);
        }
    }

    @Test
    public void accountListSwitchesDeletesAndLogsInWithTheSavedToken() throws Exception {
        JsPromise[] promise = {null};
        loginAsTourist();
        // The tourist is saved first and the Google user second, so the list holds two users with
        // the Google one newest.
        signIn(otherAccount(promise), "btn_google", 10081, Activity.RESULT_OK, new Intent().putExtra("id", "g-1").putExtra("id_token", "t"));
        idleUntil(promise[0]::settled);
        promise[0] = logoutAndLoginAgain();
        // saved users newest first, the newest shown
        AccountListDialog list = shown(AccountListDialog.class);
        assertEquals("Google10002", text(list.getWindow().getDecorView(), "tv_uname"));
        click(list, "rl_show_list");
        assertEquals("Google10002", text(row(list, 0), "tv_account"));
        assertEquals("Guest10001", text(row(list, 1), "tv_account"));
        // switching to the tourist shows it and folds the list
        row(list, 1).findViewById(id("rl_item")).performClick();
        assertEquals("Guest10001", text(list.getWindow().getDecorView(), "tv_uname"));
        assertEquals(View.GONE, list.listLayout.getVisibility());
        // deleting the Google user asks first; confirming removes it from SQLite and the list
        click(list, "rl_show_list");
        click(list, "ll_del_user");
        // After the switch, row 0 is still the Google user, so this deletes it and leaves the
        // tourist.
        row(list, 0).findViewById(id("iv_del_user")).performClick();
        click(shown(MessageDialog.class), "right");
        assertEquals(1, list.adapter.getCount());
        UserBean left = UserDatabase.getLastLoginUser();
        assertEquals("Guest10001", left.uname);
        // login sends the shown user's saved token
        click(list, "btn_login");
        idleUntil(promise[0]::settled);
        assertEquals(left.token, BackendStandIn.last("user/sdk/login/token").json.optString("token"));
        assertEquals(reply("user/sdk/login/token").optString("token"), promise[0].value);
        assertFalse(list.isShowing());
    }

    @Test
    public void logoutResolvesTheCallbackAndReportsTheRoleExit() {
        loginAsTourist();
        report(6);
        JsPromise logout = new JsPromise();
        module().wd_logoutCallBack(logout);
        module().logout();
        idleUntil(logout::settled);
        // LOGOUT 1000 resolved the JS callback with 1; the float icon is gone
        assertEquals(1, logout.value);
        assertEquals(YXOCenter.Status.Logouted, YXOCenter.getInstance().getStatus());
        assertNull(FloatManager.instance);
        // event 9 went out once, for the reported role
        idleUntil(() -> BackendStandIn.last("report/role").json.optInt("dataType") == 9 && BackendStandIn.last("report/role").reply != null);
        assertEquals("12345", BackendStandIn.last("report/role").json.optString("roleId"));
        assertEquals(0, BackendStandIn.last("report/role").code());
        // Counting every report/role request with dataType 9 shows the exit went out exactly once.
        assertEquals(1, BackendStandIn.requests("report/role").stream().filter(r -> r.json.optInt("dataType") == 9).count());
    }
}

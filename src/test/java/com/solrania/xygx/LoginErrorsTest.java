/*
 * Drives the login dialogs into their refusals and checks what each refusal leaves behind: the SDK
 * logged out or only initialized, the JavaScript promise unsettled, and the right dialog still
 * open. The tests reuse LoginTest's static helpers to click, type, tick and read the latest toast.
 * They share one backend, BackendStandIn, whose recorded requests show when a client-side check
 * stopped a call. registeredThenBackToTheChoice is the common setup for the form tests: it
 * registers player01, logs out and returns the ticked login choice. loginAndLogoutRefusedOutOfTurn
 * collects the published logout codes through LogoutCodes.
 */
package com.solrania.xygx;

import static com.solrania.xygx.LoginTest.click;
import static com.solrania.xygx.LoginTest.idle;
import static com.solrania.xygx.LoginTest.login;
import static com.solrania.xygx.LoginTest.logoutAndLoginAgain;
import static com.solrania.xygx.LoginTest.otherAccount;
import static com.solrania.xygx.LoginTest.register;
import static com.solrania.xygx.LoginTest.reply;
import static com.solrania.xygx.LoginTest.restart;
import static com.solrania.xygx.LoginTest.row;
import static com.solrania.xygx.LoginTest.shown;
import static com.solrania.xygx.LoginTest.signIn;
import static com.solrania.xygx.LoginTest.tick;
import static com.solrania.xygx.LoginTest.toast;
import static com.solrania.xygx.LoginTest.type;
import static com.solrania.xygx.LoginTest.waitOutLoginPause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.minolia.overseas.SDKListener;
import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.callback.Callback;
import com.minolia.overseas.ui.FindPwdActivity;
import com.minolia.proguard.AccountListDialog;
import com.minolia.proguard.LoginDialog;
import com.minolia.proguard.LoginHelper;
import com.minolia.proguard.LoginSelectDialog;
import com.minolia.proguard.MessageDialog;
import com.minolia.proguard.RegisterDialog;
import com.minolia.proguard.UserDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.BackendStandIn;

/** The checks and error paths that login rests on. */
public class LoginErrorsTest extends AppTestBase {

    /** A game-side listener that keeps the logout codes the SDK publishes. */
    public static class LogoutCodes extends SDKListener {
        /**
         * Filled in call order by onLogout; the test compares the whole list, so a repeated
         * publication would show up as a second entry.
         */
        final List<Integer> codes = new ArrayList<>();

        @Callback(event = 3)
        public void onLogout(int code) {
            codes.add(code);
        }
    }

    /** player01 (secret123) registered, logged out, back at the login choice. */
    static LoginSelectDialog registeredThenBackToTheChoice() throws Exception {
        // The promise sits in a one-element array because otherAccount swaps promise[0] for the
        // login it starts after logging out; waiting on settled first keeps that logout from
        // starting before the registration login has finished.
        JsPromise[] promise = {login()};
        register(shown(LoginSelectDialog.class), "player01", "secret123", "secret123", true);
        idleUntil(promise[0]::settled);
        return otherAccount(promise);
    }

    @Test
    public void signInsNeedTheProtocolTickAndACancelLogsInNobody() {
        login();
        LoginSelectDialog select = shown(LoginSelectDialog.class);
        // unticked: the tourist and Google buttons only toast; nothing is sent or started
        click(select, "btn_q_login");
        assertEquals("Please accept the User Agreement and Privacy Policy first.", toast());
        click(select, "btn_google");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(BackendStandIn.requests("user/sdk/login/tourist").isEmpty());
        // ticked: each sign-in answered with a cancel logs in nobody and leaves the choice open
        tick(select);
        // Each signIn asserts the request code it expects, then feeds back RESULT_CANCELED; LINE
        // gets an empty Intent rather than null, so a cancel carrying no extras is covered as well
        // as a missing answer.
        signIn(select, "btn_google", 10081, Activity.RESULT_CANCELED, null);
        signIn(select, "btn_fb", 0xface, Activity.RESULT_CANCELED, null);
        signIn(select, "btn_line", 10082, Activity.RESULT_CANCELED, new Intent());
        assertTrue(BackendStandIn.requests("user/sdk/login/third").isEmpty());
        // Status staying Initialized, not Logouted, shows the cancels left the SDK as init left
        // it.
        assertEquals(YXOCenter.Status.Initialized, YXOCenter.getInstance().getStatus());
        assertTrue(select.isShowing());
    }

    @Test
    public void onlyTheSignInsInitOffersAreShown() {
        // a fresh process whose init offers Google alone: the Facebook and LINE rows are hidden
        BackendStandIn.thirdLogins = List.of(3);
        LoginHelper.facebookAppId = null;
        LoginHelper.lineChannelId = null;
        controller = restart(controller);
        login();
        LoginSelectDialog select = shown(LoginSelectDialog.class);
        assertEquals(View.VISIBLE, find(select, "rl_google").getVisibility());
        assertEquals(View.GONE, find(select, "rl_fb").getVisibility());
        assertEquals(View.GONE, find(select, "rl_line").getVisibility());
    }

    @Test
    public void loginFormChecksInOrderThenTheStandInsRefusals() throws Exception {
        click(registeredThenBackToTheChoice(), "btn_account");
        LoginDialog dialog = shown(LoginDialog.class);
        // Counted after the setup, whose registration already sent one account request, so the
        // later comparison sees only requests made by this form.
        int sent = BackendStandIn.requests("user/sdk/login/account").size();
        // Rows are name, password and expected toast, in the order the form applies its checks: an
        // empty field, a 4-character name under the 6 minimum, a 6-character password under the 8
        // minimum, then a well-formed pair for an account the backend does not know.
        String[][] checks = {
                {"player01", "", "Please fill in all fields."},
                {"play", "secret123", "The account must have at least 6 characters."},
                {"player01", "secret", "The password must have at least 8 characters."},
                {"nobody01", "secret123", "Account does not exist"}};
        for (String[] check : checks) {
            type(dialog, "et_name", check[0]);
            type(dialog, "et_pwd", check[1]);
            click(dialog, "btn_login");
            // The last row's toast comes only after the backend's refusal returns, so the check
            // goes through idleUntil rather than a direct assertion.
            idleUntil(() -> check[2].equals(toast()));
        }
        // only the last (an unknown account, refused by the stand-in) was sent
        assertEquals(sent + 1, BackendStandIn.requests("user/sdk/login/account").size());
        // a wrong password (601): the message dialog, whose left button opens FindPwdActivity with csUrl
        type(dialog, "et_name", "player01");
        type(dialog, "et_pwd", "wrongpass1");
        click(dialog, "btn_login");
        // Unlike the refusals above, this one comes as a MessageDialog rather than a toast.
        MessageDialog refusal = shown(MessageDialog.class);
        assertEquals("Wrong password", refusal.messageView.getText().toString());
        click(refusal, "left");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FindPwdActivity.class.getName(), started.getComponent().getClassName());
        // The info extra must equal the csUrl from the backend's reply to this very request.
        assertEquals(reply("user/sdk/login/account").optString("csUrl"), started.getStringExtra("info"));
        assertTrue(dialog.isShowing());
        assertEquals(YXOCenter.Status.Logouted, YXOCenter.getInstance().getStatus());
    }

    @Test
    public void registerFormChecksInOrderAndATakenNameIsRefused() throws Exception {
        RegisterDialog dialog = register(registeredThenBackToTheChoice(), "", "", "", false);
        // Same baseline as in the login-form test: the equality after the loop proves none of the
        // five rows below reached the backend.
        int sent = BackendStandIn.requests("user/sdk/login/account").size();
        // Rows are name, password, repeat and expected toast; the protocol check fires only once
        // every field passes, as the last row shows.
        String[][] checks = {
                {"", "secret123", "secret123", "Please fill in all fields."},
                {"play", "secret123", "secret123", "The account must have at least 6 characters."},
                {"player02", "secret", "secret", "The password must have at least 8 characters."},
                {"player02", "secret123", "secret124", "The two passwords do not match."},
                {"player02", "secret123", "secret123", "Please accept the User Agreement and Privacy Policy first."}};
        for (String[] check : checks) {
            type(dialog, "et_name", check[0]);
            type(dialog, "et_pwd1", check[1]);
            type(dialog, "et_pwd2", check[2]);
            click(dialog, "btn_register");
            assertEquals(check[3], toast());
        }
        assertEquals(sent, BackendStandIn.requests("user/sdk/login/account").size());
        // ticked, but the name is taken: the stand-in refuses, the form stays
        tick(dialog);
        // Only the name changes: both password fields still hold secret123 from the last row, so
        // the request can fail only on the name that the setup's registration already took.
        type(dialog, "et_name", "player01");
        click(dialog, "btn_register");
        idleUntil(() -> "This account name is already taken".equals(toast()));
        assertTrue(dialog.isShowing());
        assertEquals(YXOCenter.Status.Logouted, YXOCenter.getInstance().getStatus());
    }

    @Test
    public void anUnknownSavedTokenToastsAndOpensTheChoice() throws Exception {
        loginAsTourist();
        // the backend forgets its tokens: the account list's login toasts, the list closes, the choice opens
        BackendStandIn.reset();
        logoutAndLoginAgain();
        AccountListDialog list = shown(AccountListDialog.class);
        click(list, "btn_login");
        LoginSelectDialog choice = shown(LoginSelectDialog.class);
        assertEquals("Login expired, please log in again", toast());
        assertFalse(list.isShowing());
        // the game starts again with that saved token: no dialog to close, the toast and the choice
        controller = restart(controller);
        activity = controller.get();
        // Without waiting out the pause, this login would be refused as too frequent instead of
        // trying the saved token.
        waitOutLoginPause();
        JsPromise promise = login();
        // The condition asks for a LoginSelectDialog other than the one opened before the restart,
        // so the earlier choice cannot satisfy it.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof LoginSelectDialog && ShadowDialog.getLatestDialog() != choice);
        assertEquals("Login expired, please log in again", toast());
        // The token failure does not reject the promise; the login stays pending behind the new
        // choice.
        assertFalse(promise.settled());
    }

    @Test
    public void deletingTheLastSavedUserOpensTheChoice() throws Exception {
        loginAsTourist();
        logoutAndLoginAgain();
        AccountListDialog list = shown(AccountListDialog.class);
        click(list, "rl_show_list");
        click(list, "ll_del_user");
        // cancel keeps the user
        row(list, 0).findViewById(id("iv_del_user")).performClick();
        click(shown(MessageDialog.class), "left");
        assertEquals(1, list.adapter.getCount());
        // confirm deletes it: the list closes with a toast and the login choice opens
        row(list, 0).findViewById(id("iv_del_user")).performClick();
        click(shown(MessageDialog.class), "right");
        // With no saved user left, getLastLoginUser gives null.
        assertNull(UserDatabase.getLastLoginUser());
        assertEquals("All saved accounts have been removed.", toast());
        assertFalse(list.isShowing());
        shown(LoginSelectDialog.class);
    }

    @Test
    public void loginAndLogoutRefusedOutOfTurn() {
        // Created before the logout; the assertion below expects its list to hold exactly the one
        // code 1001 afterwards.
        LogoutCodes listener = new LogoutCodes();
        // logout while not logged in publishes LOGOUT 1001; the JS callback stays open
        JsPromise logout = new JsPromise();
        module().wd_logoutCallBack(logout);
        module().logout();
        idle();
        assertEquals(List.of(1001), listener.codes);
        // Code 1001 reaches the listener, but the JavaScript logout callback is not settled by it.
        assertFalse(logout.settled());
        // a second login within 3 s is refused with LOGIN 1001
        login();
        LoginSelectDialog select = shown(LoginSelectDialog.class);
        // The second login comes right after the first, well within the 3-second pause; the
        // rejection text joins code and message with a colon.
        assertEquals("1:Frequently call login", login().rejected);
        // once logged in, another login is refused too
        tick(select);
        click(select, "btn_q_login");
        idleUntil(() -> YXOCenter.getInstance().getStatus() == YXOCenter.Status.Logined);
        // Once logged in, the refusal names the logged-in state, as the asserted message shows.
        assertEquals("1:Already logged in", login().rejected);
    }
}

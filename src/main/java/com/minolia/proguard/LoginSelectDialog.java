/*
 * Builds the login chooser from named resources, marks the last used login type and wires the
 * quick, account, Google, Facebook and LINE buttons. Third-party logins read their clients and ids
 * from LoginHelper statics, set LoginHelper.loginSelectDialog to this dialog and start their
 * external flow on LoginHelper.currentActivity. The protocol text carries two clickable links that
 * open ProtocolDialog and set the checkbox from its answer. Showing the dialog reports a
 * login-page event.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.data.Constants;

import java.util.Arrays;

/**
 * Login method picker. Each third-party row appears only when its LoginHelper key is non-empty, and
 * every login except the account form requires the protocol checkbox to be ticked.
 */
public class LoginSelectDialog extends TitleBarDialog implements View.OnClickListener {

    public Activity activity;
    public CheckBox protocolCheckBox;

    public LoginSelectDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        setContentView(ResourceUtils.getResourceId(activity, "layout", "yxoc_dialog_selectlogin"));
        // A saved last user turns the back button into a route to the account list and shows its
        // marker, whose id is "last_point" plus the login type, e.g. type 3 looks up
        // "last_point3"; a lookup without a positive id is ignored.
        UserBean user = UserDatabase.getLastLoginUser();
        if (user != null) {
            findViewById(ResourceUtils.getResourceId(activity, "id", "back")).setOnClickListener(this);
            String idName = "last_point" + user.getLoginType();
            int id = ResourceUtils.getResourceId(activity, "id", idName);
            if (id > 0) {
                findViewById(id).setVisibility(View.VISIBLE);
            }
        } else {
            // Without a saved user the back button is never wired, so it is hidden instead.
            findViewById(ResourceUtils.getResourceId(activity, "id", "back")).setVisibility(View.GONE);
        }
        findViewById(ResourceUtils.getResourceId(activity, "id", "btn_q_login")).setOnClickListener(this);
        findViewById(ResourceUtils.getResourceId(activity, "id", "btn_account")).setOnClickListener(this);
        // The divider is hidden when LoginHelper.loginTypes is empty.
        if (LoginHelper.loginTypes.size() == 0) {
            findViewById(ResourceUtils.getResourceId(activity, "id", "split_line")).setVisibility(View.GONE);
        }
        // google
        if (TextUtils.isEmpty(LoginHelper.googleClientId)) {
            findViewById(ResourceUtils.getResourceId(activity, "id", "rl_google")).setVisibility(View.GONE);
        } else {
            // Initialised before the button is wired, because the click path uses
            // LoginHelper.googleSignInClient directly.
            LoginHelper.initGoogleSignIn(activity);
            findViewById(ResourceUtils.getResourceId(activity, "id", "btn_google")).setOnClickListener(this);
        }
        // facebook
        if (TextUtils.isEmpty(LoginHelper.facebookAppId)) {
            findViewById(ResourceUtils.getResourceId(activity, "id", "rl_fb")).setVisibility(View.GONE);
        } else {
            LoginHelper.initFacebook(activity);
            findViewById(ResourceUtils.getResourceId(activity, "id", "btn_fb")).setOnClickListener(this);
        }
        // line
        if (TextUtils.isEmpty(LoginHelper.lineChannelId)) {
            findViewById(ResourceUtils.getResourceId(activity, "id", "rl_line")).setVisibility(View.GONE);
        } else {
            // The LINE row depends on LoginHelper.lineChannelId, and the same value is passed to
            // LineLoginApi.getLoginIntent on click.
            findViewById(ResourceUtils.getResourceId(activity, "id", "btn_line")).setOnClickListener(this);
        }

        // 用户协议
        protocolCheckBox = findViewById(ResourceUtils.getResourceId(activity, "id", "check_protocol"));
        // The checkbox starts from LoginHelper.protocolAccepted each time the dialog is built.
        protocolCheckBox.setChecked(LoginHelper.protocolAccepted);

        // 协议点击监听
        String tab1 = ResourceUtils.getString(activity, "yxoc_protocol_tab1");
        // Link ranges come from tab1's length: text is tab1, a full-width comma, then tab2. With
        // tab1 "Terms" (5 chars) and tab2 "Privacy", the first span covers 0 up to 5, the comma at
        // 5 stays plain, and the second covers 6 up to 13.
        int index = tab1.length();
        String tab2 = ResourceUtils.getString(activity, "yxoc_protocol_tab2");
        String text = tab1 + "，" + tab2;
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        ClickableSpan span1 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // Opens the first document; a result of 1 ticks the checkbox and any other result
                // clears it, so declining unticks a box that was already checked.
                ProtocolDialog dialog = new ProtocolDialog(activity, 1, new ProtocolDialog.ProtocolCallback() {
                    @Override
                    public void onChoice(int result) {
                        protocolCheckBox.setChecked(result == 1);
                    }
                });
                dialog.show();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(true);
            }
        };
        spannable.setSpan(span1, 0, index, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ClickableSpan span2 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // Same as the first link, but passes 2 to open the second document.
                ProtocolDialog dialog = new ProtocolDialog(activity, 2, new ProtocolDialog.ProtocolCallback() {
                    @Override
                    public void onChoice(int result) {
                        protocolCheckBox.setChecked(result == 1);
                    }
                });
                dialog.show();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(true);
            }
        };
        spannable.setSpan(span2, index + 1, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        TextView check_pr = findViewById(ResourceUtils.getResourceId(activity, "id", "tv_check_pr"));
        check_pr.setText(spannable);
        // LinkMovementMethod is what routes taps to the ClickableSpans; the transparent highlight
        // removes the tint shown while a link is pressed.
        check_pr.setMovementMethod(LinkMovementMethod.getInstance());
        check_pr.setHighlightColor(Color.TRANSPARENT);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceUtils.getResourceId(getContext(), "id", "back")) {
            dismiss();
            // Back closes this dialog before opening the account list, so the two are never shown
            // together.
            new AccountListDialog(activity).show();
        }
        if (view.getId() == ResourceUtils.getResourceId(activity, "id", "btn_q_login")) {
            if (protocolCheckBox != null && !protocolCheckBox.isChecked()) {
                CommonUtils.showToast(getContext(), ResourceUtils.getString(getContext(), "yxoc_tip_protocol"), false, true);
                return;
            }
            // Guest login goes straight to the server; the task and loading dialog use
            // LoginHelper.currentActivity, and DialogResultCallback receives this dialog.
            new HttpTask(LoginHelper.currentActivity).send("user/sdk/login/tourist", null, new LoadingDialog(LoginHelper.currentActivity), new DialogResultCallback(this));
        }
        if (view.getId() == ResourceUtils.getResourceId(getContext(), "id", "btn_account")) {
            dismiss();
            new LoginDialog(activity).show();
        }
        if (view.getId() == ResourceUtils.getResourceId(getContext(), "id", "btn_google")) {
            if (protocolCheckBox != null && !protocolCheckBox.isChecked()) {
                CommonUtils.showToast(getContext(), ResourceUtils.getString(getContext(), "yxoc_tip_protocol"), false, true);
                return;
            }
            // Exposes this dialog through LoginHelper before the external sign-in flow starts.
            LoginHelper.loginSelectDialog = this;
            // Any cached Google account is signed out first, so each attempt starts from a
            // signed-out client.
            if (GoogleSignIn.getLastSignedInAccount(LoginHelper.currentActivity) != null) {
                LoginHelper.googleSignInClient.signOut();
            }
            Intent signInIntent = LoginHelper.googleSignInClient.getSignInIntent();
            // The result returns to LoginHelper.currentActivity's onActivityResult under request
            // code 10081, so the handler there must check that same code.
            LoginHelper.currentActivity.startActivityForResult(signInIntent, 10081);
        }
        if (view.getId() == ResourceUtils.getResourceId(getContext(), "id", "btn_fb")) {
            if (protocolCheckBox != null && !protocolCheckBox.isChecked()) {
                CommonUtils.showToast(getContext(), ResourceUtils.getString(getContext(), "yxoc_tip_protocol"), false, true);
                return;
            }
            LoginHelper.loginSelectDialog = this;
            // An existing Facebook token is logged out first, so every tap runs a fresh login
            // rather than keeping the previous session.
            if (AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut();
            }
            // Native app login is tried first, with fallback to the web dialog, and only
            // public_profile and email are requested.
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
            LoginManager.getInstance().logInWithReadPermissions(LoginHelper.currentActivity, Arrays.asList("public_profile", "email"));
        }
        if (view.getId() == ResourceUtils.getResourceId(getContext(), "id", "btn_line")) {
            if (protocolCheckBox != null && !protocolCheckBox.isChecked()) {
                CommonUtils.showToast(getContext(), ResourceUtils.getString(getContext(), "yxoc_tip_protocol"), false, true);
                return;
            }
            LoginHelper.loginSelectDialog = this;
            // Only the PROFILE scope is requested from LINE.
            LineAuthenticationParams lineAuthenticationParams = new LineAuthenticationParams.Builder()
                    .scopes(Arrays.asList(Scope.PROFILE))
                    .build();
            Intent loginIntent = LineLoginApi.getLoginIntent(LoginHelper.currentActivity, LoginHelper.lineChannelId, lineAuthenticationParams);
            // The result comes back to LoginHelper.currentActivity under request code 10082.
            LoginHelper.currentActivity.startActivityForResult(loginIntent, 10082);
        }
    }

    @Override
    public void show() {
        super.show();
        // The page event is submitted after super.show(), so it is reported only once the dialog
        // is on screen.
        YXOCenter.getInstance().submitEvents(activity, Constants.EventType.SDK_LOGIN_PAGE, 0, "Open login dialog successfully");
    }
}

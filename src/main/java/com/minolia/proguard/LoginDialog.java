/*
 * Username and password login form. The constructor builds the views, wires the clickable ones to
 * onClick, and registers a local broadcast receiver that refills both fields when a
 * "com.yxoc.login_pwd" broadcast arrives; dismiss unregisters it. onClick validates the form
 * before handing it to LoginHelper.loginByAccount, toggles password visibility, and moves on to
 * LoginSelectDialog, RegisterDialog or FindPwdActivity.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.minolia.overseas.ui.FindPwdActivity;

public class LoginDialog extends TitleBarDialog implements View.OnClickListener {
    public EditText nameInput, pwdInput;
    public ImageView clearNameButton, showPwdButton;
    /**
     * Starts false and is flipped by the show-password button.
     */
    public boolean passwordVisible;
    public Activity activity;
    public BroadcastReceiver pwdReceiver;

    public LoginDialog(Activity activity) {
        super(activity, ResourceUtils.getResourceId(activity, "style", "yxoc_theme_input_dialog"));
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        this.activity = activity;
        setContentView(ResourceUtils.getResourceId(activity, "layout", "yxoc_dialog_login"));
        setTitleBar(ResourceUtils.getString(activity, "yxoc_login_title"), true, false);
        backButton.setOnClickListener(this);
        nameInput = findViewById(ResourceUtils.getResourceId(activity, "id", "et_name"));
        // The clear button is visible only while the name field holds text. The watcher reads
        // clearNameButton when the text changes, so it relies on that field being assigned a few
        // lines below before any edit happens.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(nameInput.getText())) {
                    clearNameButton.setVisibility(View.GONE);
                } else {
                    clearNameButton.setVisibility(View.VISIBLE);
                }
            }
        });
        pwdInput = findViewById(ResourceUtils.getResourceId(activity, "id", "et_pwd"));
        clearNameButton = findViewById(ResourceUtils.getResourceId(activity, "id", "iv_clear_name"));
        clearNameButton.setOnClickListener(this);
        showPwdButton = findViewById(ResourceUtils.getResourceId(activity, "id", "iv_show_pwd"));
        showPwdButton.setOnClickListener(this);
        findViewById(ResourceUtils.getResourceId(activity, "id", "btn_login")).setOnClickListener(this);
        findViewById(ResourceUtils.getResourceId(activity, "id", "tv_sign_up_prefix")).setOnClickListener(this);
        findViewById(ResourceUtils.getResourceId(activity, "id", "tv_sign_up")).setOnClickListener(this);
        findViewById(ResourceUtils.getResourceId(activity, "id", "tv_forget_pwd")).setOnClickListener(this);

        // Shows the password-modified tip, then fills the fields from the "name" and "pwd" extras.
        pwdReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CommonUtils.showToast(context, ResourceUtils.getString(context, "yxoc_tip_pwd_modified"), false, true);
                LoginDialog.this.nameInput.setText(intent.getStringExtra("name"));
                LoginDialog.this.pwdInput.setText(intent.getStringExtra("pwd"));
            }
        };
        // LocalBroadcastManager.getInstance keys on the application context, so passing the
        // activity in dismiss reaches the same manager.
        LocalBroadcastManager.getInstance(this.activity.getApplicationContext())
                .registerReceiver(pwdReceiver, new IntentFilter("com.yxoc.login_pwd"));
    }

    @Override
    public void dismiss() {
        // Unregistered before the dialog closes; the back and sign-up clicks both go through here.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(pwdReceiver);
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        // Back closes this dialog and reopens LoginSelectDialog.
        if (vid == ResourceUtils.getResourceId(getContext(), "id", "back")) {
            dismiss();
            new LoginSelectDialog(activity).show();
        }
        if (vid == ResourceUtils.getResourceId(activity, "id", "iv_clear_name")) {
            nameInput.setText("");
        }
        if (vid == ResourceUtils.getResourceId(getContext(), "id", "iv_show_pwd")) {
            // Switching the input type between password and visible password flips the masking.
            // setSelection puts the cursor back at the end of the text, and the icon follows the
            // new state.
            if (passwordVisible) {
                passwordVisible = false;
                pwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                pwdInput.setSelection(pwdInput.length());
                showPwdButton.setImageResource(ResourceUtils.getResourceId(context, "drawable", "yxoc_ic_pwd_hide"));
            } else {
                passwordVisible = true;
                pwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                pwdInput.setSelection(pwdInput.length());
                showPwdButton.setImageResource(ResourceUtils.getResourceId(context, "drawable", "yxoc_ic_pwd_show"));
            }
        }
        if (vid == ResourceUtils.getResourceId(getContext(), "id", "btn_login")) {
            // Both values are trimmed first. The checks run in order: either field empty, name
            // shorter than 6, password shorter than 8; the first failure shows its tip and stops.
            // For example, "abc12" with any non-empty password stops at the account tip.
            String name = nameInput.getText().toString().trim();
            String pwd = pwdInput.getText().toString().trim();
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
                CommonUtils.showToast(getContext(), ResourceUtils.getString(getContext(), "yxoc_tip_edit_empty"), false, true);
                return;
            }
            if (name.length() < 6) {
                CommonUtils.showToast(getContext(), ResourceUtils.getString(getContext(), "yxoc_tip_account"), false, true);
                return;
            }
            if (pwd.length() < 8) {
                CommonUtils.showToast(getContext(), ResourceUtils.getString(getContext(), "yxoc_tip_password"), false, true);
                return;
            }
            // Only input that passed all three checks reaches here.
            LoginHelper.loginByAccount(this, name, pwd, 0);
        }
        // Both the sign-up link and its prefix close this dialog and open RegisterDialog.
        if (vid == ResourceUtils.getResourceId(getContext(), "id", "tv_sign_up") ||
            vid == ResourceUtils.getResourceId(getContext(), "id", "tv_sign_up_prefix")) {
            dismiss();
            new RegisterDialog(activity).show();
        }
        if (vid == ResourceUtils.getResourceId(getContext(), "id", "tv_forget_pwd")) {
            // Focus is cleared from both fields before moving to FindPwdActivity.
            nameInput.clearFocus();
            pwdInput.clearFocus();
            Intent intent = new Intent(this.activity, FindPwdActivity.class);
            intent.putExtra("info", LoginHelper.retrievePwdUrl);
            // The reset page address goes in the "info" extra; the result is delivered to the host
            // activity's onActivityResult with request code 9999.
            this.activity.startActivityForResult(intent, 9999);
        }
    }
}

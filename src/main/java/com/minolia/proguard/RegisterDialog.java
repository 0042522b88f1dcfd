/*
 * Registration form shown as a dialog: a name, a password and its confirmation, two show/hide
 * toggles, a clear button, and a protocol checkbox with two tappable agreement links. Every click
 * goes through the one onClick, which compares the view id with resource ids looked up by name.
 * Register checks the trimmed inputs locally and only then calls LoginHelper.loginByAccount with
 * isRegister 1, passing this dialog so that success closes it. Back closes it and opens a new
 * LoginDialog.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Objects;

public class RegisterDialog extends TitleBarDialog implements View.OnClickListener {

    /**
     * Activity the dialog was built from. It resolves resources and hosts the LoginDialog and
     * ProtocolDialogs opened from here.
     */
    public Activity activity;
    public EditText nameInput;
    public ImageView clearNameButton;
    public EditText passwordInput;
    public ImageView showPasswordButton;
    public EditText confirmPasswordInput;
    public ImageView showConfirmPasswordButton;
    /**
     * Whether each password field shows plain text. Both start false, so the first tap on an eye
     * shows the text.
     */
    public boolean passwordVisible;
    public boolean confirmPasswordVisible;
    public CheckBox protocolCheckBox;

    public RegisterDialog(final Activity activity) {
        super(activity, ResourceUtils.getResourceId(activity, "style", "yxoc_theme_input_dialog"));
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        this.activity = activity;

        setContentView(ResourceUtils.getResourceId(activity, "layout", "yxoc_dialog_register"));
        setTitleBar(ResourceUtils.getString(activity, "yxoc_register_title"), true, false);
        // backButton comes from setTitleBar, so the listener can only be set after that call.
        backButton.setOnClickListener(this);

        nameInput = findViewById(ResourceUtils.getResourceId(activity, "id", "et_name"));
        // Shows the clear button only while the name field has text. clearNameButton is assigned a
        // few lines below; the watcher fires only on later edits, when it is already set.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if(TextUtils.isEmpty(nameInput.getText())) {
                    clearNameButton.setVisibility(View.GONE);
                } else {
                    clearNameButton.setVisibility(View.VISIBLE);
                }
            }
        });

        clearNameButton = findViewById(ResourceUtils.getResourceId(activity, "id", "iv_clear_name"));
        clearNameButton.setOnClickListener(this);
        passwordInput = findViewById(ResourceUtils.getResourceId(activity, "id", "et_pwd1"));
        showPasswordButton = findViewById(ResourceUtils.getResourceId(activity, "id", "iv_show_pwd1"));
        showPasswordButton.setOnClickListener(this);

        confirmPasswordInput = findViewById(ResourceUtils.getResourceId(activity, "id", "et_pwd2"));
        showConfirmPasswordButton = findViewById(ResourceUtils.getResourceId(activity, "id", "iv_show_pwd2"));
        showConfirmPasswordButton.setOnClickListener(this);

        findViewById(ResourceUtils.getResourceId(activity, "id", "btn_register")).setOnClickListener(this);
        protocolCheckBox = findViewById(
                ResourceUtils.getResourceId(this.activity, "id", "check_protocol"));
        // The checkbox starts from the shared LoginHelper.protocolAccepted and is not written back
        // to it here.
        protocolCheckBox.setChecked(LoginHelper.protocolAccepted);

        // Builds "tab1，tab2" with a one-character full-width comma and makes each part its own
        // link. The first span covers 0 to note1.length(); the second starts one past it to skip
        // the comma. For lengths 4 and 5 the spans are [0,4) and [5,10).
        String note1 = ResourceUtils.getString(this.activity, "yxoc_protocol_tab1");
        int index1 = note1.length();
        String note2 = ResourceUtils.getString(this.activity, "yxoc_protocol_tab2");
        String note = note1 + "，" + note2;
        SpannableStringBuilder sb = new SpannableStringBuilder(note);
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                // Opens protocol 1; the reply sets the checkbox, checked only when choice is 1 and
                // cleared for any other value.
                ProtocolDialog protocolDialog = new ProtocolDialog(RegisterDialog.this.activity, 1, new ProtocolDialog.ProtocolCallback() {
                    @Override
                    public void onChoice(int choice) {
                        RegisterDialog.this.protocolCheckBox.setChecked(1 == choice);
                    }
                });
                protocolDialog.show();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Overriding without calling super keeps the text's own colour and only adds an
                // underline.
                ds.setUnderlineText(true);
            }
        };
        sb.setSpan(clickableSpan1, 0, index1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                // Same as the first link, for protocol 2.
                ProtocolDialog protocolDialog = new ProtocolDialog(RegisterDialog.this.activity, 2, new ProtocolDialog.ProtocolCallback() {
                    @Override
                    public void onChoice(int choice) {
                        RegisterDialog.this.protocolCheckBox.setChecked(1 == choice);
                    }
                });
                protocolDialog.show();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
            }
        };
        sb.setSpan(clickableSpan2, index1 + 1, note.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tvCheckPr = findViewById(
                ResourceUtils.getResourceId(this.activity, "id", "tv_check_pr"));
        tvCheckPr.setText(sb);
        // LinkMovementMethod makes the spans respond to taps; the transparent highlight hides the
        // tap flash.
        tvCheckPr.setMovementMethod(LinkMovementMethod.getInstance());
        tvCheckPr.setHighlightColor(Color.TRANSPARENT);

    }

    @Override
    public void onClick(View view) {
        // Ids are resolved by name on each click and tested one after another; each branch matches
        // its own view.
        if(view.getId() == ResourceUtils.getResourceId(getContext(), "id", "back")) {
            dismiss();
            // Going back replaces this dialog with a new LoginDialog.
            new LoginDialog(activity).show();
        }

        if(view.getId() == ResourceUtils.getResourceId(activity, "id", "iv_clear_name"))
            nameInput.setText("");

        if(view.getId() == ResourceUtils.getResourceId(getContext(), "id", "iv_show_pwd1")) {
            // Each tap swaps the field between hidden and visible password, moves the cursor back
            // to the end after the type change, and swaps the eye icon.
            if(passwordVisible) {
                passwordVisible = false;
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordInput.setSelection(passwordInput.length());
                showPasswordButton.setImageResource(ResourceUtils.getResourceId(context, "drawable", "yxoc_ic_pwd_hide"));
            } else {
                passwordVisible = true;
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                passwordInput.setSelection(passwordInput.length());
                showPasswordButton.setImageResource(ResourceUtils.getResourceId(context, "drawable", "yxoc_ic_pwd_show"));
            }
        }

        if(view.getId() == ResourceUtils.getResourceId(getContext(), "id", "iv_show_pwd2")) {
            // Same toggle for the confirmation field, with its own flag and icon.
            if(confirmPasswordVisible) {
                confirmPasswordVisible = false;
                confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                confirmPasswordInput.setSelection(confirmPasswordInput.length());
                showConfirmPasswordButton.setImageResource(ResourceUtils.getResourceId(context, "drawable", "yxoc_ic_pwd_hide"));
            } else {
                confirmPasswordVisible = true;
                confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                confirmPasswordInput.setSelection(confirmPasswordInput.length());
                showConfirmPasswordButton.setImageResource(ResourceUtils.getResourceId(context, "drawable", "yxoc_ic_pwd_show"));
            }
        }

        if(view.getId() == ResourceUtils.getResourceId(getContext(), "id", "btn_register")) {
            // Inputs are trimmed, so outer spaces neither count toward the lengths nor reach the
            // server.
            String account = nameInput.getText().toString().trim();
            String pwd1 = passwordInput.getText().toString().trim();
            String pwd2 = confirmPasswordInput.getText().toString().trim();

            // Checks run in order and only the first failure shows: an empty field, a name under 6
            // characters, a password under 8, a mismatched confirmation, then an unchecked
            // protocol. A 5-character name gets the account tip even if the passwords also differ.
            if(!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd1) && !TextUtils.isEmpty(pwd2)) {
                if(account.length() < 6) {

                    CommonUtils.showToast(getContext(), ResourceUtils.getString(getContext(), "yxoc_tip_account"), false, true);
                } else if(pwd1.length() < 8) {

                    CommonUtils.showToast(getContext(), ResourceUtils.getString(getContext(), "yxoc_tip_password"), false, true);
                } else if(!Objects.equals(pwd1, pwd2)) {

                    CommonUtils.showToast(getContext(), ResourceUtils.getString(getContext(), "yxoc_tip_pwd_inconsistent"), false, true);
                } else if(protocolCheckBox != null && !protocolCheckBox.isChecked()) {

                    CommonUtils.showToast(getContext(), ResourceUtils.getString(getContext(), "yxoc_tip_protocol"), false, true);
                } else {
                    // Sends isRegister 1 and passes this dialog, so loginByAccount's success
                    // handler dismisses it, while a failure leaves it open.
                    LoginHelper.loginByAccount(this, account, pwd1, 1);
                }
            } else {

                CommonUtils.showToast(getContext(), ResourceUtils.getString(getContext(), "yxoc_tip_edit_empty"), false, true);
            }
        }

    }

}

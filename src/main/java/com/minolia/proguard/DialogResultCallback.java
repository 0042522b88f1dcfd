/*
 * Handles a login response: success saves and announces the login through LoginHelper, then closes
 * the given dialog if there is one. Failure shows an error dialog for codes 513 to 999, and a
 * toast otherwise.
 */
package com.minolia.proguard;

import org.json.JSONObject;

public class DialogResultCallback extends HttpCallback {
    public final TitleBarDialog dialog;

    public DialogResultCallback(TitleBarDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(JSONObject result) {
        LoginHelper.onLoginSuccess(result);

        if(dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onError(int error, String msg, JSONObject result) {
        if(error >= 513 && error <= 999) {
            LoginHelper.showErrorDialog(msg, result.optString("csUrl"));
        } else {
            CommonUtils.showToast(LoginHelper.currentActivity, msg, false, true);
        }

    }
}

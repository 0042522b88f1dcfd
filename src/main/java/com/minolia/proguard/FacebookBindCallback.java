/*
 * Receives the Facebook login result used for account binding and passes the access token into the
 * user center's web page. It does this by calling the page's bindCallBack JavaScript function with
 * type '5'. Cancel and error are only logged, so the page is not told about them.
 */
package com.minolia.proguard;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.minolia.overseas.ui.UserCenterActivity;

/** Facebook绑定回调 */
public class FacebookBindCallback implements FacebookCallback<LoginResult> {
    public final UserCenterActivity activity;

    public FacebookBindCallback(UserCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        AccessToken accessToken = loginResult.getAccessToken();
        LogUtils.logDebug(UserCenterActivity.TAG, "fb_token received");
        // The token is placed inside single quotes in a javascript: URL. activity.webView must be
        // non-null when this callback fires.
        activity.webView.loadUrl("javascript:bindCallBack('5', '" + accessToken.getToken() + "')");
    }

    @Override
    public void onCancel() {
        LogUtils.logDebug(UserCenterActivity.TAG, "FBBind canceled");
    }

    @Override
    public void onError(FacebookException error) {
        LogUtils.logDebug(UserCenterActivity.TAG, "FBBind err:" + error.getMessage());
    }

}

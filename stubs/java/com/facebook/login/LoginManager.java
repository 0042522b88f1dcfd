// Stand-in for the Facebook SDK's LoginManager (Facebook login, not to be had here).
// logInWithReadPermissions starts an Intent with action "standin.facebook.LOGIN" (extras "app_id",
// "permissions" as a String ArrayList, "login_behavior") for result with request code 0xface
// (64206). Whoever plays the user answers with a result Intent carrying the extras
// "access_token" and "user_id", or "error" (a message) for a failure; RESULT_CANCELED or no data
// means the user canceled. The activity's CallbackManager passes the answer to the callback
// registered on it: onSuccess(LoginResult) (the token also becomes the current AccessToken),
// onCancel() or onError(FacebookException).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    private static final String TAG = "StandIn.FacebookLogin";
    private static final LoginManager INSTANCE = new LoginManager();

    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
        return this;
    }

    /**
     * A CallbackManager not made by CallbackManager.Factory fails this cast with
     * ClassCastException, where the SDK throws FacebookException.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                (resultCode, data) -> onActivityResult(resultCode, data, callback));
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        ((CallbackManagerImpl) callbackManager).unregisterCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    /**
     * No permission is checked here, while the SDK rejects publish permissions passed to this
     * method.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("standin.facebook.LOGIN").setPackage(activity.getPackageName())
                .putExtra("app_id", FacebookSdk.getApplicationId())
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions))
                .putExtra("login_behavior", loginBehavior.name());
        activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    /**
     * Only the current token is cleared; the SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            Log.i(TAG, "login canceled");
            callback.onCancel();
        } else if (data.hasExtra("error") || data.getStringExtra("access_token") == null) {
            Log.i(TAG, "login failed: " + data.getStringExtra("error"));
            callback.onError(new FacebookException(String.valueOf(data.getStringExtra("error"))));
        } else {
            AccessToken token = new AccessToken(data.getStringExtra("access_token"),
                    data.getStringExtra("user_id"));
            AccessToken.setCurrentAccessToken(token);
            Log.i(TAG, "logged in " + token.getUserId());
            callback.onSuccess(new LoginResult(token));
        }
        return true;
    }
}

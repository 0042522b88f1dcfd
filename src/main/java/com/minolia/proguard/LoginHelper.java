/*
 * Static login hub shared by the SDK's dialogs. Static fields hold the current activity, a shared
 * select dialog and the third-party settings. Token, account and third-party logins go to the
 * server through HttpTask with a LoadingDialog, and every success ends in onLoginSuccess. That
 * method saves the user in the local users table, shows a welcome toast, marks the SDK logged in,
 * publishes the token, refreshes the floating view when told to, and logs analytics events.
 * Failures with codes 513 to 999 open showErrorDialog; other codes show a toast. Every request and
 * handler reads currentActivity, so it must be set first.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.minolia.overseas.SDKListener;
import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.callback.Publisher;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class LoginHelper {
    public static final String TAG = "LoginHelper";
    /**
     * Created by initFacebook and registered with LoginManager, so the Facebook login callback
     * below is delivered through this manager.
     */
    public static CallbackManager callbackManager;
    /**
     * Context for every request, toast and dialog in this class; it also hosts the password page
     * started from the error dialog.
     */
    public static Activity currentActivity;
    public static LoginSelectDialog loginSelectDialog;
    public static GoogleSignInClient googleSignInClient;
    /**
     * Set only at the end of each init method, so a repeated call skips setup that already
     * finished.
     */
    public static boolean facebookInitialized;
    public static boolean googleInitialized;
    /**
     * Read by initFacebook and initGoogleSignIn, so these two values must be set before either
     * init method runs.
     */
    public static String facebookAppId;
    public static String googleClientId;
    public static boolean protocolAccepted;
    public static List<Object> loginTypes;
    public static String privacyPolicyUrl;
    public static String retrievePwdUrl;
    public static String lineChannelId;
    public static String userProtocolUrl;
    public static String fbGroupId;
    
    /**
     * Sets up the Facebook SDK once with facebookAppId and registers a login callback. On success
     * the callback sends the access token to loginByThirdParty as login type 5; a cancel or an
     * error is only logged.
     */
    public static void initFacebook(Activity activity) {
        if(facebookInitialized)
            return;

        // The application id is set before sdkInitialize, so initialization runs with it.
        FacebookSdk.setApplicationId(facebookAppId);
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance()
                .registerCallback(callbackManager,new FacebookCallback<LoginResult>(){
                    @Override
                    public void onCancel() {
                        LogUtils.logDebug(TAG, "FBLogin canceled");
                    }
                    @Override
                    public void onError(FacebookException error) {
                        LogUtils.logDebug(TAG, "FBLogin err:"+error.getMessage());
                    }
                    @Override
                    public void onSuccess(LoginResult result) {
                        AccessToken token = result.getAccessToken();
                        LogUtils.logDebug(TAG, "fb_uid: "+token.getUserId());
                        loginByThirdParty(5, token.getToken());
                    }
                });

        LogUtils.logDebug(TAG, "facebook inited");
        facebookInitialized = true;
    }
    
    /**
     * Builds the GoogleSignInClient once, asking for an ID token for googleClientId and for the
     * email address. It creates the client only and starts no sign-in.
     */
    public static void initGoogleSignIn(Activity activity) {
        if(googleInitialized)
            return;
        
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(googleClientId)
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(activity, gso);

        LogUtils.logDebug(TAG, "GoogleSignIn inited");
        googleInitialized = true;
    }

    /**
     * Logs in again with a stored user's token and login type. On success the passed dialog
     * closes. On failure the user can be sent back to a new LoginSelectDialog, as decided in
     * onError below.
     */
    public static void loginByToken(final TitleBarDialog dialog, UserBean user) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("token", user.token);
        params.put("loginType", user.loginType);

        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                LoginHelper.onLoginSuccess(result);
                if(dialog != null)
                    dialog.dismiss();
            }

            @Override
            public void onError(int error, String msg, JSONObject result) {
                // Codes 513 to 999 get a dialog that carries csUrl to its negative button; other
                // codes only get a toast.
                if(error >= 513 && error <= 999) {
                    // With no dialog on screen, the select dialog opens first, so the error dialog
                    // shown next lies above it.
                    if(dialog == null) {
                        new LoginSelectDialog(currentActivity).show();
                    }

                    LoginHelper.showErrorDialog(msg, result.optString("csUrl"));
                } else {
                    CommonUtils.showToast(currentActivity, msg, false, true);

                    // A null dialog leaves nothing to retry from, so the select dialog opens. When
                    // a dialog is passed, only codes 1002 and 1019 replace it; other codes leave
                    // it open for another try.
                    if(dialog == null) {
                        new LoginSelectDialog(currentActivity).show();
                    } else if(error == 1002 || error == 1019) {
                        dialog.dismiss();
                        new LoginSelectDialog(currentActivity).show();
                    }
                }
            }
        };

        // Each request gets its own new LoadingDialog; the callback then handles the JSON reply.
        new HttpTask(currentActivity).send("user/sdk/login/token", params, new LoadingDialog(currentActivity), callback);
    }

    /**
     * Sends a user name and password together with the isRegister flag. RegisterDialog passes 1
     * along with itself, so success closes that dialog, while a failure leaves it open.
     */
    public static void loginByAccount(final TitleBarDialog dialog, String account, String pwd, int isRegister) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("userName", account);
        params.put("passWord", pwd);
        params.put("isRegister", isRegister);

        HttpCallback callback = new HttpCallback() {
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
                    CommonUtils.showToast(currentActivity, msg, false, true);
                }

            }
        };

        new HttpTask(currentActivity).send("user/sdk/login/account", params, new LoadingDialog(currentActivity), callback);
    }

    /**
     * On success this dismisses the shared loginSelectDialog, not a passed one, because the SDK
     * callbacks that call it hold no dialog.
     */
    public static void loginByThirdParty(int loginType, String thirdInfo) {
        // loginType picks the provider and thirdInfo carries its credential; initFacebook's
        // callback sends type 5 with the access token.
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("loginType", loginType);
        params.put("thirdInfo", thirdInfo);

        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                LoginHelper.onLoginSuccess(result);
                if(loginSelectDialog != null) {
                    loginSelectDialog.dismiss();
                }
            }

            @Override
            public void onError(int error, String msg, JSONObject result) {
                if(error >= 513 && error <= 999) {
                    LoginHelper.showErrorDialog(msg, result.optString("csUrl"));
                } else {
                    CommonUtils.showToast(currentActivity, msg, false, true);
                }

            }
        };

        new HttpTask(currentActivity).send("user/sdk/login/third", params, new LoadingDialog(currentActivity), callback);
    }

    @SneakyThrows
    public static void onLoginSuccess(JSONObject result) {
        long uid = result.getLong("userId");
        // Load the stored record of this user, if any
        UserBean prev = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = UserDatabase.dbHelper.getReadableDatabase();
            String[] columns = UserBean.COLUMNS;
            // Selects all of COLUMNS for this uid, and only the first matching row is read. An
            // empty or null cursor leaves prev null.
            cursor = db.query("users", columns, columns[0] + "=?",
                    new String[]{Long.toString(uid)}, null, null, null);
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                UserBean stored = new UserBean();
                stored.uid = cursor.getLong(cursor.getColumnIndex(columns[0]));
                stored.token = cursor.getString(cursor.getColumnIndex(columns[1]));
                stored.uname = cursor.getString(cursor.getColumnIndex(columns[2]));
                stored.email = cursor.getString(cursor.getColumnIndex(columns[3]));
                stored.loginType = cursor.getInt(cursor.getColumnIndex(columns[4]));
                stored.lastLoginTime = cursor.getLong(cursor.getColumnIndex(columns[5]));
                prev = stored;
            }
        } catch (Exception e) {
            LogUtils.logError(UserDatabase.TAG, "getUserById exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        // Starting from the stored record keeps email, which the response does not carry.
        UserBean user = prev==null?new UserBean():prev;
        // Every field but email is overwritten from the response. lastLoginTime is kept in whole
        // seconds, so 12,345 ms is stored as 12.
        user.uid = result.getLong("userId");
        user.token = result.getString("token");
        // The new token also goes to YXOCenter right away, before the database write.
        YXOCenter.getInstance().setToken(result.getString("token"));
        user.uname = result.getString("userName");
        user.loginType = result.getInt("loginType");
        user.lastLoginTime = System.currentTimeMillis()/1000;
        // Update the stored record, or insert it when there is none
        Cursor existing = null;
        try {
            // A second query on the uid picks update or insert. It checks the table again rather
            // than trusting prev, because prev is also null when the first read failed.
            SQLiteDatabase db = UserDatabase.dbHelper.getReadableDatabase();
            String[] columns = UserBean.COLUMNS;
            existing = db.query("users", new String[]{columns[0]}, columns[0] + "=?",
                    new String[]{Long.toString(user.uid)}, null, null, null);
            ContentValues values = new ContentValues();
            if(existing != null && existing.getCount() > 0) {
                // An update writes only fields that hold a value: a uid above 0, a non-empty
                // token, name and email, a loginType of 0 or more, and a time above 0. An empty
                // field therefore never wipes the stored one.
                if(user.uid > 0L) {
                    values.put(columns[0], user.uid);
                }
                if(!TextUtils.isEmpty(user.token)) {
                    values.put(columns[1], user.token);
                }
                if(!TextUtils.isEmpty(user.uname)) {
                    values.put(columns[2], user.uname);
                }
                if(!TextUtils.isEmpty(user.email)) {
                    values.put(columns[3], user.email);
                }
                if(user.loginType >= 0) {
                    values.put(columns[4], user.loginType);
                }
                if(user.lastLoginTime > 0L) {
                    values.put(columns[5], user.lastLoginTime);
                }
                long updated = UserDatabase.dbHelper.getWritableDatabase()
                        .update("users", values, columns[0] + "=?",
                                new String[]{Long.toString(user.uid)});
                LogUtils.logDebug(UserDatabase.TAG, user.toString() + " update result: " + updated);
            } else {
                // An insert writes every column, including a null email on a first login.
                values.put(columns[0], user.uid);
                values.put(columns[1], user.token);
                values.put(columns[2], user.uname);
                values.put(columns[3], user.email);
                values.put(columns[4], user.loginType);
                values.put(columns[5], user.lastLoginTime);
                long inserted = UserDatabase.dbHelper.getWritableDatabase().insert("users", null, values);
                LogUtils.logDebug(UserDatabase.TAG, user.toString() + " insert result: " + inserted);
            }
        } catch (Exception e) {
            LogUtils.logError(UserDatabase.TAG, "saveUser exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            if(existing != null) {
                existing.close();
            }
        }
        // Welcome toast with a custom layout. The name runs as a single-line marquee, which
        // scrolls only while the text is selected and focusable.
        Context context = currentActivity;
        final Toast toast=new Toast(context);
        ViewGroup group = (ViewGroup) LayoutInflater.from(context).inflate(
                ResourceUtils.getResourceId(context,"layout","yxoc_tost_logined"),null,false);
        TextView text=group.findViewById(ResourceUtils.getResourceId(context,"id","tv_toast"));
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        text.setSelected(true);
        text.setFocusable(true);
        text.setFocusableInTouchMode(true);
        ImageView icon = group.findViewById(
                ResourceUtils.getResourceId(context,"id","iv_avatar"));
        int iconId = ResourceUtils.getResourceId(context,"drawable","yxoc_ic_acc_normal");
        // Types 5, 6 and 3 pick their own drawables; any other type keeps the account icon set
        // above.
        switch (user.loginType){
            case 5:
                iconId = ResourceUtils.getResourceId(context,"drawable","yxoc_ic_fb_normal");
                break;
            case 6:
                iconId = ResourceUtils.getResourceId(context,"drawable","yxoc_ic_line_normal");
                break;
            case 3:
                iconId = ResourceUtils.getResourceId(context,"drawable","yxoc_ic_goo_normal");
                break;
        }
        icon.setBackgroundResource(iconId);
        text.setText(user.uname + ResourceUtils.getString(context,"yxoc_login_success"));
        // In landscape the toast view is laid out fullscreen.
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            group.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        toast.setView(group);
        toast.setDuration(Toast.LENGTH_LONG);
        // Shown at the top, offset 20 px downward, for the long duration.
        toast.setGravity(Gravity.TOP, 0, 20);
        toast.show();
        // The SDK switches to Logined and publishes the token to listeners only after the user has
        // been saved.
        YXOCenter.getInstance().setStatus(YXOCenter.Status.Logined);
        Publisher.instance().publish(SDKListener.LOGIN, SDKListener.SUCCESS, user.token);
        // A non-empty floatUrl refreshes the floating view; without one the current view is left
        // alone.
        String floatUrl = result.optString("floatUrl");
        if(!TextUtils.isEmpty(floatUrl)){
            JSONObject floatImgs = result.optJSONObject("floatImgs");
            // No images given: the float icon shows its own.
            if (floatImgs == null) floatImgs = new JSONObject();
            // The current floating view is dismissed before its url is replaced. The new
            // images then load on AsyncTask's shared pool.
            FloatManager.dismiss();
            FloatManager.baseUrl = floatUrl;
            new FloatManager.LoadDrawablesTask(currentActivity).executeOnExecutor
                    (AsyncTask.THREAD_POOL_EXECUTOR,floatImgs.optString("normal"),
                            floatImgs.optString("left"),floatImgs.optString("right"));
        }
        // isReg 1 marks a new account. A registration event goes to AppsFlyer, and to Firebase and
        // Facebook by the mode rule. All of it is skipped when eventNames is null or its first
        // entry is empty.
        if (result.optInt("isReg")==1) {//注册
            int method = user.loginType;
            if(AnalyticsTracker.eventNames != null && !Objects.equals(AnalyticsTracker.eventNames[0], "")) {
                HashMap<String, Object> eventValues = new HashMap<>();
                eventValues.put("af_registration_method", method);
                AppsFlyerLib.getInstance().logEvent(currentActivity, "af_complete_registration", eventValues);
                LogUtils.logDebug(AnalyticsTracker.TAG, "onRegister: af_event_name = af_complete_registration");
                // && binds tighter than ||: mode 0 reports to every channel, and mode 1
                // reports only to the one matching adChannel.
                if(AnalyticsTracker.analyticsMode == 0 || AnalyticsTracker.analyticsMode == 1 && Objects.equals(AnalyticsTracker.adChannel, "GoogleAds")) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("method", method);
                    // Firebase is used only when it was set up.
                    if(AnalyticsTracker.firebaseAnalytics != null) AnalyticsTracker.firebaseAnalytics.logEvent("sign_up", bundle);
                    LogUtils.logDebug(AnalyticsTracker.TAG, "onRegister: firebase_event_name = sign_up");
                }
                if(AnalyticsTracker.analyticsMode == 0 || AnalyticsTracker.analyticsMode == 1 && Objects.equals(AnalyticsTracker.adChannel, "Facebook")) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("fb_registration_method", method);
                    AnalyticsTracker.facebookLogger.logEvent("fb_mobile_complete_registration", bundle);
                    LogUtils.logDebug(AnalyticsTracker.TAG, "onRegister: facebook_event_name = fb_mobile_complete_registration");
                }
            }
        }
        // The login event follows on every success, after any registration event. eventNames[1]
        // gates it and is also the Facebook event name.
        String userId = String.valueOf(user.uid);
        int method = user.loginType;
        if(AnalyticsTracker.eventNames != null && !Objects.equals(AnalyticsTracker.eventNames[1], "")) {
            AppsFlyerLib.getInstance().logEvent(currentActivity, "af_login", null);
            LogUtils.logDebug(AnalyticsTracker.TAG, "onLogin: af_event_name = af_login");
            if(AnalyticsTracker.analyticsMode == 0 || AnalyticsTracker.analyticsMode == 1 && Objects.equals(AnalyticsTracker.adChannel, "GoogleAds")) {
                Bundle bundle = new Bundle();
                bundle.putInt("method", method);
                if(AnalyticsTracker.firebaseAnalytics != null) {
                    AnalyticsTracker.firebaseAnalytics.logEvent("login", bundle);
                    // Firebase here, and Facebook below, also get the uid as their user id.
                    AnalyticsTracker.firebaseAnalytics.setUserId(userId);
                }
                LogUtils.logDebug(AnalyticsTracker.TAG, "onLogin: firebase_event_name = login");
            }
            if(AnalyticsTracker.analyticsMode == 0 || AnalyticsTracker.analyticsMode == 1 && Objects.equals(AnalyticsTracker.adChannel, "Facebook")) {
                Bundle bundle = new Bundle();
                bundle.putInt("fb_login_method", method);
                AnalyticsTracker.facebookLogger.logEvent(AnalyticsTracker.eventNames[1], bundle);
                AppEventsLogger.setUserID(userId);
                LogUtils.logDebug(AnalyticsTracker.TAG, "onLogin: facebook_event_name = " + AnalyticsTracker.eventNames[1]);
            }
        }
    }

    /**
     * Opens a MessageDialog with msg. Its negative button opens the password page for url through
     * FindPwdClickListener; its positive button is given a null listener.
     */
    public static void showErrorDialog(String msg, String url) {
        new MessageDialog(currentActivity, msg, ResourceUtils.getString(currentActivity, "yxoc_negative1"), new FindPwdClickListener(url), ResourceUtils.getString(currentActivity, "yxoc_positive1"), null).show();
    }

}

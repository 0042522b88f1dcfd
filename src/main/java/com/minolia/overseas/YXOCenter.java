/*
 * Central singleton through which a game drives the SDK: init registers a listener and runs
 * initialize, which opens the local user database, starts billing and fetches server
 * configuration, and login, purchase, logout and event reporting then build on the state it
 * leaves. The status field is the shared gate: a successful init response moves it from Default to
 * Initialized, logout moves it to Logouted and onDestroy returns it to Default, and most entry
 * points check it before acting. Results reach the game only through Publisher, tagged with an
 * SDKListener action code and result code. The host activity must forward onActivityResult,
 * onResume and onDestroy so third-party logins, web payments, purchase restoration and cleanup
 * run.
 */
package com.minolia.overseas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetailsParams;
import com.appsflyer.AppsFlyerLib;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.minolia.overseas.callback.Publisher;
import com.minolia.overseas.data.Constants;
import com.minolia.overseas.data.PurchaseInfo;
import com.minolia.overseas.data.RoleInfo;
import com.minolia.proguard.AccountListDialog;
import com.minolia.proguard.AnalyticsTracker;
import com.minolia.proguard.AttributionListener;
import com.minolia.proguard.CommonUtils;
import com.minolia.proguard.CrashHandler;
import com.minolia.proguard.EventReportCallback;
import com.minolia.proguard.FloatManager;
import com.minolia.proguard.HeartbeatThread;
import com.minolia.proguard.HttpCallback;
import com.minolia.proguard.HttpTask;
import com.minolia.proguard.LogUtils;
import com.minolia.proguard.LoginHelper;
import com.minolia.proguard.LoginSelectDialog;
import com.minolia.proguard.LogoutHandler;
import com.minolia.proguard.PurchaseManager;
import com.minolia.proguard.PurchaseRestoreTimer;
import com.minolia.proguard.RoleEventCallback;
import com.minolia.proguard.SkuDetailsCallback;
import com.minolia.proguard.UserBean;
import com.minolia.proguard.UserDatabase;
import com.minolia.proguard.WebPageDialog;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

/** @noinspection unused*/
public class YXOCenter {

    /**
     * Both ids are assigned only by sdkInitialize from the manifest meta-data, so they stay 0 if
     * that method is never called.
     */
    public int gameId;
    public int appId;
    /**
     * Nothing in this class assigns Logined; here status moves to Initialized on the init
     * response, to Logouted in logout and back to Default in onDestroy.
     */
    public Status status = Status.Default;
    /**
     * Filled from sessionId in the init response and not cleared by onDestroy.
     */
    public String session = "";
    /**
     * Seeded from the last stored login user when initialize runs, or set through setToken.
     */
    public String token = "";
    /**
     * Stored by reportEvent for each accepted role event and cleared on EXIT_GAME; purchase fails
     * and customEvents does nothing while it is null.
     */
    public RoleInfo role;

    /**
     * Filled by init and emptied by onDestroy; the synchronized wrapper guards individual adds and
     * removes.
     */
    public List<SDKListener> listeners = Collections.synchronizedList(new ArrayList<>());
    public static volatile YXOCenter instance;
    /**
     * Stored in whole seconds, and login and purchase share this one field, so a purchase call
     * also restarts the login window and the reverse.
     */
    public long lastActionTime; // login 3s，purchase 2s

    /**
     * The instance is created lazily under the class lock, so concurrent first calls share one
     * instance.
     */
    public static synchronized YXOCenter getInstance() {
        if (null == instance) {
            instance = new YXOCenter();
        }
        return instance;
    }

    public RoleInfo getRole() {
        return role;
    }

    public void setRole(RoleInfo role) {
        this.role = role;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getGameId() {
        return gameId;
    }

    public int getAppId() {
        return appId;
    }

    public String getSession() {
        return session;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Null arguments are rejected before any state changes. Each call adds the listener again,
     * even when initialize then returns early because status is already past Default.
     */
    public void init(Activity activity, SDKListener sdkListener) {
        if (null == activity || null == sdkListener) throw new NullPointerException("activity or sdkListener is null");
        listeners.add(sdkListener);
        initialize(activity, false);
    }

    @Deprecated
    public void sdkInitialize(Context context) {
        // Values are read in order, so a missing YXO_APP_ID or YXO_VERSION throws
        // IllegalArgumentException after the settings read before it have already been assigned.
        Bundle metaData = CommonUtils.getMetaData(context);
        if (metaData.containsKey("YXO_DEBUG")) {
            // Optional; when the key is absent LogUtils.DEBUG keeps its current value.
            LogUtils.DEBUG = (Boolean) metaData.get("YXO_DEBUG");
        }
        if (!metaData.containsKey("YXO_GAME_ID")) {
            throw new IllegalArgumentException("meta-data \"YXO_GAME_ID\" not configure");
        }
        gameId = (Integer) metaData.get("YXO_GAME_ID");
        if (!metaData.containsKey("YXO_APP_ID")) {
            throw new IllegalArgumentException("meta-data \"YXO_APP_ID\" not configure");
        }
        appId = (Integer) metaData.get("YXO_APP_ID");
        if (!metaData.containsKey("YXO_VERSION")) {
            throw new IllegalArgumentException("meta-data \"YXO_GAME_VERSION\" not configure");
        }
        // The configured version is concatenated onto the current Constants.version rather than
        // replacing it.
        Constants.version = Constants.version + metaData.get("YXO_VERSION");

        CrashHandler crashHandler;
        // The crash handler singleton is created under its class lock, and the initialized flag
        // makes the installation run once per process even if this method runs again.
        synchronized (CrashHandler.class) {
            if (null == CrashHandler.instance) {
                CrashHandler.instance = new CrashHandler();
            }
            crashHandler = CrashHandler.instance;
        }
        if (!crashHandler.initialized) {
            crashHandler.context = context;
            // The previous default handler is kept in defaultHandler before it is replaced; the
            // crash text saved under yxo_crash in YXO_SP is then passed to reportCrash.
            crashHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
            LogUtils.logDebug(CrashHandler.TAG, "CrashHandler Initialized");
            crashHandler.initialized = true;
            // 上报上次保存的崩溃信息
            crashHandler.reportCrash(crashHandler.context.getSharedPreferences("YXO_SP", Context.MODE_PRIVATE).getString("yxo_crash", ""));
        }

        // AppsFlyer starts only when YXO_AF_KEY is configured; init must come before start, and
        // its debug logging follows the LogUtils.DEBUG value possibly set above.
        if (metaData.containsKey("YXO_AF_KEY")) {
            String afKey = (String) metaData.get("YXO_AF_KEY");
            AppsFlyerLib.getInstance().setDebugLog(LogUtils.DEBUG);
            AppsFlyerLib.getInstance().init(afKey, new AttributionListener(context), context);
            AppsFlyerLib.getInstance().start(context);
            LogUtils.logDebug(AnalyticsTracker.TAG, "AppsFlyer started");
        }

        // 签名的 KeyHash
        String keyHash = "";
        try {
            String packageName = context.getApplicationContext().getPackageName();
            LogUtils.logDebug("PackageName", packageName);
            // Each signing certificate is hashed with SHA (SHA-1) and Base64-encoded. The loop
            // overwrites keyHash, so with several signers only the last one is logged, and on a
            // lookup or digest failure keyHash keeps its initial value.
            for (Signature signature : context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            LogUtils.logError(CommonUtils.TAG, "getKeyHash error: " + e.toString());
        }
        LogUtils.logDebug("KeyHash", keyHash);
    }

    public final void initialize(Activity activity, boolean isLogin) {
        // Only Default proceeds, because Initialized, Logined and Logouted all return here. Status
        // stays Default until the server answers, so calls made before the response arrives each
        // send another init request. isLogin only decides which action a failure is reported
        // under.
        if (status.ordinal() >= Status.Initialized.ordinal()) return;

        // The database lives in a YXOSDK folder inside the app-specific external files directory,
        // created on first use.
        File dir = new File(activity.getExternalFilesDir(null), "YXOSDK");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File dbFile = new File(dir, "YXOC.db");
        LogUtils.logDebug(UserDatabase.TAG, "goto sdcard/Android/data openOrCreateDatabase ");
        // dbHelper is assigned before the last-login lookup below and is closed and cleared again
        // in onDestroy.
        UserDatabase.dbHelper = new UserDatabase.UserDbHelper(activity, dbFile.getAbsolutePath());
        PurchaseManager.initBilling(activity);
        // A stored last-login user seeds token; without one, token keeps its current value.
        UserBean lastLoginUser = UserDatabase.getLastLoginUser();
        if (null != lastLoginUser) {
            token = lastLoginUser.token;
        }
        Map<String,Object> map = new ArrayMap<>();
        // 可配的第三方登录方式：3 Google，5 Facebook，6 Line
        map.put("loginTypes", new int[]{3, 5, 6});
        // The request lists the login types this client can offer, and the response replaces
        // LoginHelper.loginTypes with the types it enables.
        new HttpTask(activity).send("user/sdk/init", map, null, new HttpCallback(){

            // SneakyThrows lets a JSONException from getString escape unchecked. A missing
            // sessionId, userProtocol, privacyPolicy or retrievePwd therefore aborts before status
            // changes, and INIT success is never published.
            @SneakyThrows
            @Override
            public void onSuccess(JSONObject data) {
                // session
                session = data.getString("sessionId");
                // 首次激活时间
                CommonUtils.saveInt(activity, "yxo_active_date", data.optInt("firstActiveDate"));

                // 用户协议、隐私政策、找回密码URL
                LoginHelper.userProtocolUrl  = data.getString("userProtocol");
                LoginHelper.privacyPolicyUrl = data.getString("privacyPolicy");
                // Only a nonzero defaultChecked sets protocolAccepted; a zero or missing value
                // leaves it as it was.
                if (0 != data.optInt("defaultChecked")) LoginHelper.protocolAccepted = true;
                LoginHelper.retrievePwdUrl   = data.getString("retrievePwd");
                // 可用的第三方登录方式
                JSONArray loginTypes = data.optJSONArray("loginTypes");
                // Entries keep the types JSONArray.get returns, and the contains checks below box
                // 3, 5 and 6 as Integer, so only numeric entries match. A missing or empty array
                // gives an empty list and no third-party ids are read.
                ArrayList<Object> reqLoginMode = new ArrayList<>();
                if (null != loginTypes && loginTypes.length() > 0) {
                    for (int i=0;i<loginTypes.length();i++) {
                        reqLoginMode.add(loginTypes.get(i));
                    }
                }
                LoginHelper.loginTypes = reqLoginMode;
                // Facebook小组ID，第三方登录配置：GP、FB、Line ChannelId
                LoginHelper.fbGroupId = data.optString("fbGroupId");
                JSONObject thirdConfig = data.optJSONObject("thirdConfig");
                // A client id is read only for an enabled type. For example, with 5 enabled,
                // fbAppId must be present in thirdConfig, or getString throws and initialization
                // stops before status changes.
                if (LoginHelper.loginTypes.contains(3))
                    LoginHelper.googleClientId = thirdConfig.getString("gpClientId");
                if (LoginHelper.loginTypes.contains(5))
                    LoginHelper.facebookAppId = thirdConfig.getString("fbAppId");
                if (LoginHelper.loginTypes.contains(6))
                    LoginHelper.lineChannelId = thirdConfig.getString("lineChannelId");

                // Status is updated before publishing, so a listener that calls login from its
                // INIT callback already passes the initialization check.
                status = Status.Initialized;
                Publisher.instance().publish(SDKListener.INIT, SDKListener.SUCCESS);
                submitEvents(activity, Constants.EventType.SDK_INIT, 0, "Initialize successfully");
            }

            @Override
            public void onError(int errorCode, String errorMsg, JSONObject data) {
                // A login that triggered initialization gets a LOGIN failure instead of INIT, so
                // the caller hears about the action it asked for.
                if (isLogin) {
                    Publisher.instance().publish(SDKListener.LOGIN, SDKListener.FAIL, "Not Initialized yet");
                } else {
                    Publisher.instance().publish(SDKListener.INIT, SDKListener.FAIL);
                }
                submitEvents(activity, Constants.EventType.SDK_INIT,1, errorMsg);
            }
        });
    }

    public void login(Activity activity) {
        // Checks run in order: an uninitialized SDK only starts initialize, and the login does not
        // continue, so login must be called again after INIT success; Logined fails next, then a
        // call within 3 s. Example: with lastActionTime 100, a call at 102 gives 2 < 3 and is
        // rejected, while a call at 103 passes.
        if (status.ordinal() < Status.Initialized.ordinal()) {
            initialize(activity, true);
        } else if (status == Status.Logined) {
            Publisher.instance().publish(SDKListener.LOGIN, SDKListener.FAIL, "Already logged in");
        } else if (System.currentTimeMillis()/1000 - lastActionTime < 3) {
            Publisher.instance().publish(SDKListener.LOGIN, SDKListener.FAIL, "Frequently call login");
        } else {
            // The timestamp is taken only when a login actually proceeds, so rejected calls do not
            // extend the window.
            lastActionTime = System.currentTimeMillis()/1000;
            LoginHelper.currentActivity = activity;
            final UserBean lastLoginUser = UserDatabase.getLastLoginUser();
            // With no stored user LoginSelectDialog is shown, a player who logged out chooses from
            // AccountListDialog, and otherwise (initialized with a stored user) the stored token
            // is reused through loginByToken.
            if (null == lastLoginUser) {
                new LoginSelectDialog(LoginHelper.currentActivity).show();
            } else if (YXOCenter.getInstance().getStatus() == Status.Logouted) {
                new AccountListDialog(LoginHelper.currentActivity).show();
            } else {
                LoginHelper.loginByToken(null, lastLoginUser);
            }
        }
    }

    public void logout(Activity activity) {
        // Only a Logined session can log out; any other status publishes LOGOUT FAIL.
        if (status == Status.Logined) {
            if (null != role) {
                // Submitted before status changes, because reportEvent's role branch drops events
                // unless status is still Logined.
                submitEvents(activity, Constants.EventType.EXIT_GAME, role);
            }
            FloatManager.dismiss();
            // Logouted rather than Default, so the next login shows the account list and
            // initialize is not rerun.
            status = Status.Logouted;
            Publisher.instance().publish(SDKListener.LOGOUT, SDKListener.SUCCESS);
        } else {
            Publisher.instance().publish(SDKListener.LOGOUT, SDKListener.FAIL);
        }
    }

    public void customEvents(Activity activity, String eventName) {
        // Ignored until a role event has stored a role.
        if (null != role) {
            AnalyticsTracker.logCustomEvent(activity, role.getServerId(), role.getRoleId(), eventName);
        }
    }

    public void submitEvents(Activity activity, int type, int status, String msg) {
        // SDK-level form: no role, with status and message passed through.
        reportEvent(activity, type, status, msg, null);
    }

    public void submitEvents(Activity activity, int type, RoleInfo roleInfo) {
        // Role form: status is fixed at 0 and the message is empty.
        reportEvent(activity, type, 0, "", roleInfo);
    }

    public final void reportEvent(final Activity activity, final int type, int status, String msg, RoleInfo roleInfo) {
        // Types up to 5 are SDK events with duplicate suppression. Larger types are role events
        // that need a logged-in session and drive role tracking, analytics and the heartbeat.
        if (type <= 5) { // SDK 事件
            // yxo_event_reported is compared against the incoming type; this method only reads it.
            int reported = activity.getSharedPreferences("YXO_SP", Context.MODE_PRIVATE).getInt("yxo_event_reported", 0);

            // 3 及以下仅在无登录记录时上报，其余仅上报高于已上报记录的类型
            if (type <= 3 && UserDatabase.getLastLoginUser() == null || type > 3 && type > reported) {
                // Because && binds tighter than ||, types up to 3 are sent only while no
                // last-login user is stored, and types 4 and 5 only when above the stored value.
                // Example: with reported = 4, type 5 is sent and a repeated 4 is skipped.
                Map<String,Object> map = new ArrayMap<>();

                map.put("dataType", type);
                map.put("status", status);
                map.put("msg", msg);

                new HttpTask(activity).send("https://hwjssb.yxgameapp.com/report/role", map, null, new EventReportCallback(activity, type));
            }

        } else { // 角色事件
            // this.status is needed because the parameter named status shadows the field.
            if (this.status != Status.Logined) {
                LogUtils.logDebug("submitRole", "Not login yet");
                return;
            }

            if (RoleInfo.isEmpty(roleInfo)) {
                LogUtils.logDebug("submitRole", "RoleInfo is empty");
                return;
            }

            // Accepted role info becomes the current role, which purchase and customEvents depend
            // on.
            setRole(roleInfo);
            LogUtils.logDebug("submitRole", roleInfo.toString());

            Map<String, Object> map = new ArrayMap<>();
            map.put("dataType", type);
            if (Constants.EventType.ENTER_GAME == type) {
                // isFirst comes from yxo_is_first_game and is 1 when that flag was never written;
                // this method does not change the flag.
                if (activity.getSharedPreferences("YXO_SP", Context.MODE_PRIVATE).getBoolean("yxo_is_first_game", true)) map.put("isFirst", 1);
                else map.put("isFirst", 0);
            }
            // Role fields are merged after dataType and isFirst, so a key of the same name from
            // toMap replaces them.
            map.putAll(roleInfo.toMap());

            new HttpTask(activity).send("https://hwjssb.yxgameapp.com/report/role", map, null, new RoleEventCallback(type, activity, roleInfo));

            switch (type) {
                case Constants.EventType.CREATE_ROLE: // 创建角色
                    String server_id = roleInfo.getServerId(), role_id = roleInfo.getRoleId();
                    // Slot 4 of eventNames is used here, and an empty name turns off all three
                    // trackers for this event. AppsFlyer always receives it. analyticsMode 0 also
                    // sends to Firebase and Facebook, mode 1 sends only to the one matching
                    // adChannel (mode 1 with Facebook skips Firebase), and any other mode leaves
                    // only AppsFlyer.
                    if (null != AnalyticsTracker.eventNames && !Objects.equals(AnalyticsTracker.eventNames[4], "")) {
                        Map<String, Object> eventValues = new HashMap<>();
                        eventValues.put("server_id", server_id);
                        eventValues.put("role_id", role_id);
                        AppsFlyerLib.getInstance().logEvent(activity, AnalyticsTracker.eventNames[4], eventValues);
                        LogUtils.logDebug(AnalyticsTracker.TAG, "createRole: af_event_name = " + AnalyticsTracker.eventNames[4]);

                        Bundle params = new Bundle();
                        params.putString("server_id", server_id);
                        params.putString("role_id", role_id);
                        if (0 == AnalyticsTracker.analyticsMode || (1 == AnalyticsTracker.analyticsMode && Objects.equals(AnalyticsTracker.adChannel, "GoogleAds"))) {
                            if (null != AnalyticsTracker.firebaseAnalytics) AnalyticsTracker.firebaseAnalytics.logEvent(AnalyticsTracker.eventNames[4], params);
                            LogUtils.logDebug(AnalyticsTracker.TAG, "createRole: firebase_event_name = " + AnalyticsTracker.eventNames[4]);
                        }
                        if (0 == AnalyticsTracker.analyticsMode || (1 == AnalyticsTracker.analyticsMode && Objects.equals(AnalyticsTracker.adChannel, "Facebook"))) {
                            AnalyticsTracker.facebookLogger.logEvent(AnalyticsTracker.eventNames[4], params);
                            LogUtils.logDebug(AnalyticsTracker.TAG, "createRole: facebook_event_name = " + AnalyticsTracker.eventNames[4]);
                        }
                    }
                    break;
                case Constants.EventType.ENTER_GAME: // 进入游戏
                    server_id = roleInfo.getServerId();
                    role_id = roleInfo.getRoleId();
                    // Same routing as the create-role branch, using slot 5.
                    if (null != AnalyticsTracker.eventNames && !Objects.equals(AnalyticsTracker.eventNames[5], "")) {
                        Map<String, Object> eventValues = new HashMap<>();
                        eventValues.put("server_id", server_id);
                        eventValues.put("role_id", role_id);
                        AppsFlyerLib.getInstance().logEvent(activity, AnalyticsTracker.eventNames[5], eventValues);
                        LogUtils.logDebug(AnalyticsTracker.TAG, "enterGame: af_event_name = " + AnalyticsTracker.eventNames[5]);

                        Bundle params = new Bundle();
                        params.putString("server_id", server_id);
                        params.putString("role_id", role_id);
                        if (0 == AnalyticsTracker.analyticsMode || (1 == AnalyticsTracker.analyticsMode && Objects.equals(AnalyticsTracker.adChannel, "GoogleAds"))) {
                            if (null != AnalyticsTracker.firebaseAnalytics) AnalyticsTracker.firebaseAnalytics.logEvent(AnalyticsTracker.eventNames[5], params);
                            LogUtils.logDebug(AnalyticsTracker.TAG, "enterGame: firebase_event_name = " + AnalyticsTracker.eventNames[5]);
                        }
                        if (0 == AnalyticsTracker.analyticsMode || (1 == AnalyticsTracker.analyticsMode && Objects.equals(AnalyticsTracker.adChannel, "Facebook"))) {
                            AnalyticsTracker.facebookLogger.logEvent(AnalyticsTracker.eventNames[5], params);
                            LogUtils.logDebug(AnalyticsTracker.TAG, "enterGame: facebook_event_name = " + AnalyticsTracker.eventNames[5]);
                        }
                    }

                    // A running heartbeat from an earlier role is interrupted before the new one
                    // starts, so only one thread stays active. LogoutHandler is bound to the main
                    // looper, so its messages are handled on the main thread.
                    if (null != AnalyticsTracker.heartbeatThread && AnalyticsTracker.heartbeatThread.isAlive()) {
                        AnalyticsTracker.heartbeatThread.interrupt();
                        AnalyticsTracker.heartbeatThread = null;
                    }
                    Map<String, Object> obj = new ArrayMap<>();
                    obj.put("serverId", roleInfo.getServerId());
                    obj.put("roleId", roleInfo.getRoleId());
                    AnalyticsTracker.heartbeatThread = new HeartbeatThread(activity, obj, new LogoutHandler(Looper.getMainLooper(), activity));
                    AnalyticsTracker.heartbeatThread.start();
                    break;
                case Constants.EventType.EXIT_GAME: // 退出
                    // The heartbeat reference and the current role are cleared whether or not the
                    // thread was still running.
                    if (null != AnalyticsTracker.heartbeatThread) {
                        if (AnalyticsTracker.heartbeatThread.isAlive()) AnalyticsTracker.heartbeatThread.interrupt();
                    }
                    AnalyticsTracker.heartbeatThread = null;
                    YXOCenter.getInstance().setRole(null);
                    break;
            }
        }

    }

    public void purchase(Activity activity, PurchaseInfo info) {
        // The throttle runs first and updates the timestamp even when a later check fails.
        // Example: a call at 101 after a login that proceeded at 100 gives 1 < 2 and is rejected.
        if (System.currentTimeMillis()/1000 - lastActionTime < 2) {
            Publisher.instance().publish(SDKListener.PURCHASE, SDKListener.FAIL, "Frequently call purchase");
            return;
        } else {
            lastActionTime = System.currentTimeMillis()/1000;
        }
        if (status != Status.Logined || null == role) {
            Publisher.instance().publish(SDKListener.PURCHASE, SDKListener.FAIL, "Not in game yet");
            return;
        }

        if (null == info || TextUtils.isEmpty(info.getOrderId()) || TextUtils.isEmpty(info.getProductId())) {
            Publisher.instance().publish(SDKListener.PURCHASE, SDKListener.FAIL, "purchase params is empty");
            return;
        }

        LogUtils.logDebug(PurchaseManager.TAG, info.toString());

        // subPackage builds go through PurchaseManager.createOrder and never touch Google Billing.
        if (PurchaseManager.subPackage) {
            PurchaseManager.showLoading(activity);
            PurchaseManager.createOrder(activity, info);
            return;
        }

        // An unready client is restarted and the purchase fails at once, so the game must call
        // purchase again once the connection is back.
        if (null == PurchaseManager.billingClient || !PurchaseManager.billingClient.isReady()) {
            LogUtils.logDebug(PurchaseManager.TAG, "re-initializing...");
            PurchaseManager.initBilling(activity);
            Publisher.instance().publish(SDKListener.PURCHASE, SDKListener.FAIL, "Google IAP re-initializing...");
            return;
        }
        PurchaseManager.showLoading(activity);

        // Details are queried for the single requested product as an in-app item, and
        // SkuDetailsCallback continues the purchase with the original info.
        List<String> skuList = new ArrayList<>();
        skuList.add(info.getProductId());
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        PurchaseManager.billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsCallback(info, activity));
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Request code 9999 skips all login handling, and every other code is also handed to the
        // Facebook callback manager when one exists.
        if (requestCode != 9999) {
            // Google 登录
            if (requestCode == 10081) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // getResult throws ApiException on failure; this is only logged, so a failed
                    // Google sign-in publishes no LOGIN failure.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    LogUtils.logDebug(LoginHelper.TAG, "gp_uid: "+account.getId());
                    LogUtils.logDebug(LoginHelper.TAG, "gp_token: ***");
                    LoginHelper.loginByThirdParty(3, account.getIdToken());
                } catch (ApiException e) {
                    LogUtils.logDebug(LoginHelper.TAG, "GPLogin failed:" + e.getStatusCode() + e.getStatusMessage());
                }
            }

            if (null != LoginHelper.callbackManager)
                LoginHelper.callbackManager.onActivityResult(requestCode, resultCode, data);

            // Line 登录
            if (requestCode == 10082) {
                LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
                // Only SUCCESS goes on to the server login with type 6; cancel and errors are
                // logged and publish nothing.
                switch (result.getResponseCode()) {
                    case SUCCESS:
                        String line_token = result.getLineCredential().getAccessToken().getTokenString();
                        LogUtils.logDebug(LoginHelper.TAG, "line_token: ***");
                        LoginHelper.loginByThirdParty(6, line_token);
                        break;
                    case CANCEL:
                        LogUtils.logDebug(LoginHelper.TAG, "LineLogin canceled");
                        break;
                    default:
                        LogUtils.logDebug(LoginHelper.TAG, "LineLogin failed: " + result.getErrorData().toString());
                }
            }
        }

        // 支付页面返回
        if (requestCode == 10096 && resultCode != Activity.RESULT_CANCELED) {
            // A RESULT_CANCELED (0) return skips this whole block, so nothing is published and no
            // order query runs.
            if (PurchaseManager.webDialog != null) PurchaseManager.webDialog.dismiss();

            // resultCode 10 carries a code extra: a value above 2 counts as success, and otherwise
            // the code itself is published as the result. Example: code 3 publishes SUCCESS, code
            // 1 publishes 1 with Purchase Failed: code=1, and a missing extra publishes 0.
            if (resultCode == 10 && data != null) {
                int code = data.getIntExtra("code", 0);
                if (code > 2) {
                    Publisher.instance().publish(SDKListener.PURCHASE, SDKListener.SUCCESS, "");
                } else {
                    Publisher.instance().publish(SDKListener.PURCHASE, code, "Purchase Failed: code="+code);
                }
            } else if (resultCode == 11) {
                // resultCode 11 opens the user center with the returned data string and reports
                // the purchase as failed.
                FloatManager.openUserCenter(activity, data.getStringExtra("data"));
                Publisher.instance().publish(SDKListener.PURCHASE, SDKListener.FAIL, "Purchase Failed");
            } else {
                Publisher.instance().publish(SDKListener.PURCHASE, SDKListener.FAIL, "Purchase Canceled");
            }

            // The order is queried for every non-cancelled return, including successful ones.
            PurchaseManager.queryOrder(activity, PurchaseManager.sdkOrderId);
        }

        // 用户中心返回
        if (requestCode == 10100) {
            // 10100 dismisses FloatManager, 10101 goes through logout, and 10102 shows the float
            // again and opens the returned url in a WebPageDialog; any other result only shows the
            // float again.
            if (resultCode == 10100) {
                FloatManager.dismiss();
            } else if (resultCode == 10101) {
                YXOCenter.getInstance().logout(activity);
            } else if (resultCode == 10102) {
                if (null != FloatManager.instance) FloatManager.instance.show();
                String url = data.getStringExtra("url");
                WebPageDialog dialog = new WebPageDialog(activity, url);
                dialog.show();
            } else if (null != FloatManager.instance) {
                FloatManager.instance.show();
            }
        }

    }

    public void onResume(Activity activity) {
        // Outside subPackage builds, a missing or unready billing client is restarted, and a ready
        // one starts PurchaseRestoreTimer instead.
        if (!PurchaseManager.subPackage) {
            if (null == PurchaseManager.billingClient || !PurchaseManager.billingClient.isReady()) {
                PurchaseManager.initBilling(activity);
            } else {
                new PurchaseRestoreTimer(5000, 1000, activity).start();
            }
        }
    }

    public void onDestroy() {
        // Releases what initialize and the login and billing flows created, then resets status so
        // the next init runs initialize again; session, token and role are left in place.
        if (null != UserDatabase.dbHelper) UserDatabase.dbHelper.close();
        UserDatabase.dbHelper = null;

        LoginHelper.googleSignInClient = null;
        if (null != LoginHelper.callbackManager) {
            LoginManager.getInstance().unregisterCallback(LoginHelper.callbackManager);
        }
        LoginHelper.callbackManager = null;
        LoginHelper.loginSelectDialog = null;

        if (null != PurchaseManager.billingClient) PurchaseManager.billingClient.endConnection();
        PurchaseManager.billingClient = null;
        PurchaseManager.skuDetails = null;
        PurchaseManager.webDialog = null;

        FloatManager.dismiss();
        // Listeners are removed through the iterator so removal during the walk is allowed; each
        // non-null one is detached, and null entries stay in the list.
        Iterator<SDKListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            SDKListener listener = iterator.next();
            if (null != listener) {
                iterator.remove();
                listener.detach();
            }
        }

        status = Status.Default;
    }

    /**
     * Declaration order matters: initialize and login compare ordinal() against Initialized, so
     * Logined and Logouted count as initialized.
     */
    public enum Status {
        Default, Initialized, Logined, Logouted
    }

}

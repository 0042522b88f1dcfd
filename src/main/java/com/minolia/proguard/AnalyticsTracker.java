/*
 * Reports a named custom event, tagged with server and role ids, to AppsFlyer on every call, and
 * to Firebase and Facebook only when the static mode, channel and logger fields allow it. It also
 * caches the AppsFlyer user id. All state is static and shared across the process.
 * firebaseAnalytics, facebookLogger, analyticsMode and adChannel are assigned outside this class,
 * so they must be set before events can reach those two sinks.
 */
package com.minolia.proguard;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Objects;

/**
 * 数据统计埋点
 *
 */
public class AnalyticsTracker {
    public static final String TAG = "AnalyticsTracker";
    public static boolean enabled = false;  // 是否启用
    /**
     * Any value other than 0 or 1 sends nothing to Firebase or Facebook, while AppsFlyer still
     * gets every event.
     */
    public static int analyticsMode = 0;    // 行为分析模式:0-全部上报,1-按渠道上报
    public static String adChannel = "";    // 当前渠道
    public static String[] eventNames = null;
    public static HeartbeatThread heartbeatThread = null;
    public static FirebaseAnalytics firebaseAnalytics = null;
    public static AppEventsLogger facebookLogger = null;
    public static String appsFlyerUid = ""; // Appsflyer用户Id

    /**
     * Returns the value just stored, so a caller can set and test the flag in one expression.
     */
    public static boolean setEnabled(boolean b) {
        return (enabled = b);
    }

    /** 统计自定义事件 */
    public static void logCustomEvent(Context context, String server_id, String role_id, String custom_event_name) {
        // AppsFlyer
        HashMap<String, Object> eventValue = new HashMap<>();
        eventValue.put("server_id", server_id);
        eventValue.put("role_id", role_id);
        // AppsFlyer always gets the event, whatever enabled, analyticsMode or adChannel hold; only
        // the Firebase and Facebook sinks below are gated.
        AppsFlyerLib.getInstance().logEvent(context, custom_event_name, eventValue);
        LogUtils.logDebug(TAG, "customEvent: af_event_name = " + custom_event_name);
        // Firebase、FaceBook
        Bundle params = new Bundle();
        params.putString("server_id", server_id);
        params.putString("role_id", role_id);
        // Mode 0 needs a non-null logger, and mode 1 needs an exact channel match. For example,
        // mode 1 with adChannel "GoogleAds" enters this block even when firebaseAnalytics is null,
        // and then only the debug line runs.
        if ((analyticsMode == 0 && firebaseAnalytics != null)
                || (analyticsMode == 1 && Objects.equals(adChannel, "GoogleAds"))) {
            if (firebaseAnalytics != null) firebaseAnalytics.logEvent(custom_event_name, params);
            LogUtils.logDebug(TAG, "customEvent: firebase_event_name = " + custom_event_name);
        }

        // Same gate as the Firebase block, keyed on the "Facebook" channel and facebookLogger
        // instead.
        if ((analyticsMode == 0 && facebookLogger != null)
                || (analyticsMode == 1 && Objects.equals(adChannel, "Facebook"))) {
            if (facebookLogger != null)facebookLogger.logEvent(custom_event_name, params);
            LogUtils.logDebug(TAG, "customEvent: facebook_event_name = " + custom_event_name);
        }
    }

    public static String getAppsFlyerUid(Context context) {
        // A non-empty cached id is returned at once. A null or empty result from AppsFlyer is
        // stored but still counts as not cached, so the next call asks again, and null comes back
        // as "".
        if (!TextUtils.isEmpty(appsFlyerUid)) return appsFlyerUid;
        appsFlyerUid = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        return appsFlyerUid != null ? appsFlyerUid : "";
    }
}

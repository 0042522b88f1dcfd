// Stand-in for the AppsFlyer SDK's AppsFlyerLib (attribution service, not to be had here). The
// install has a stable AppsFlyer id and install time, kept in the app's SharedPreferences
// "appsflyer-data". start(context) reports an organic install's conversion data (af_status
// "Organic", af_message, install_time, is_first_launch true on the first start only) to the
// listener given to init, on the main looper. Everything it is given is logged and kept, one line
// an entry, in standInLog for tests to read ("init <key>", "start <conversion data>",
// "setDebugLog <flag>", "logEvent <name> <values>").
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class AppsFlyerLib {

    public static final List<String> standInLog = Collections.synchronizedList(new ArrayList<>());

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerConversionListener conversionListener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setDebugLog(boolean shouldEnable) {
        record("setDebugLog " + shouldEnable);
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        conversionListener = listener;
        record("init " + key);
        return this;
    }

    /**
     * Nothing is sent anywhere: the conversion data are built here and always report Organic,
     * while the SDK gets them from AppsFlyer's servers and can report a non-organic install.
     */
    public void start(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        boolean firstLaunch = !prefs.contains("uid");
        String uid = getAppsFlyerUID(context);
        Map<String, Object> data = new HashMap<>();
        data.put("af_status", "Organic");
        data.put("af_message", "organic install");
        data.put("install_time", prefs.getString("install_time", ""));
        data.put("is_first_launch", firstLaunch);
        record("start " + uid + " " + data);
        AppsFlyerConversionListener listener = conversionListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onConversionDataSuccess(data));
        }
    }

    /**
     * Only recorded, while the SDK sends the event to AppsFlyer.
     */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        record("logEvent " + eventName + " " + eventValues);
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            long now = System.currentTimeMillis();
            uid = now + "-" + Math.abs(new Random().nextLong());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            prefs.edit().putString("uid", uid).putString("install_time", format.format(new Date(now))).apply();
        }
        return uid;
    }

    private void record(String entry) {
        Log.i("StandIn.AppsFlyer", entry);
        standInLog.add(entry);
    }
}

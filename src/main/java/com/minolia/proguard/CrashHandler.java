/*
 * Handles an uncaught exception by building a record of a millisecond timestamp followed by the
 * full cause chain. It saves the record under the "yxo_crash" key and then POSTs it as JSON, with
 * device, game and session fields, on a background thread. After a fixed wait it passes the crash
 * to the previous handler, or kills the process if there is none. The saved record is cleared only
 * when the server returns a non-empty reply, so a failed upload leaves it stored. context and
 * defaultHandler are assigned outside this class, and context must be set before a crash arrives.
 */
package com.minolia.proguard;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.data.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** 未捕获异常处理 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "CrashHandler";
    public static CrashHandler instance;
    public boolean initialized = false;
    public Thread.UncaughtExceptionHandler defaultHandler = null;
    public Context context;

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        String date = sdf.format(new Date());
        StringBuilder data = new StringBuilder(date);
        appendStackTrace(data, e);
        // Saving before the network call keeps the record on disk even if the process dies before
        // the upload finishes.
        CommonUtils.saveString(context, "yxo_crash", data.toString());

        reportCrash(data.toString());

        try {
            // Gives the background upload up to three seconds before the process goes down. An
            // interrupt only shortens the wait.
            Thread.sleep(3000);
        } catch (InterruptedException e1) {
        }
        // Chaining to the earlier handler lets the platform's own crash handling still run. With
        // no earlier handler the process is ended directly.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /** 堆栈日志 */
    public static void appendStackTrace(StringBuilder data, Throwable throwable) {
        // Writes a newline and throwable.toString(), then one "\n\tat " line per frame, then
        // recurses into getCause. For example, an exception with two frames whose cause also has
        // two frames adds six lines after the timestamp.
        StackTraceElement[] traces = throwable.getStackTrace();
        data.append("\n");
        data.append(throwable.toString());
        for (StackTraceElement trace : traces) {
            data.append("\n\tat ").append(trace.toString());
        }
        Throwable cause = throwable.getCause();
        if (cause != null) {
            appendStackTrace(data, cause);
        }
    }

    /**
     * Empty input returns at once. Otherwise each call creates a new single-thread executor that
     * runs one upload task.
     */
    public final void reportCrash(String crash) {
        if (TextUtils.isEmpty(crash)) return;
        LogUtils.logDebug(TAG, "uncaughtException: " + crash);
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayMap<String, Object> param = new ArrayMap<>();
                    param.put("dataType", 2);
                    param.put("gameId", YXOCenter.getInstance().getGameId());
                    param.put("gameAppId", YXOCenter.getInstance().getAppId());
                    param.put("macAddress", CommonUtils.getMacAddress(context));
                    param.put("systemIdfa", CommonUtils.getAdId(context));
                    param.put("sdkIdfa", CommonUtils.getUuid(context));
                    param.put("model", CommonUtils.getDeviceModel());
                    param.put("release", "AND" + CommonUtils.getSystemVersion());
                    param.put("version", Constants.version);
                    // i18n joins language and country, e.g. "en-US" for an English, United States
                    // locale, while areaCode holds only the country part.
                    param.put("i18n", CommonUtils.getLocale(context).getLanguage() + "-" + CommonUtils.getLocale(context).getCountry());
                    param.put("areaCode", CommonUtils.getLocale(context).getCountry());
                    param.put("sessionId", YXOCenter.getInstance().getSession());
                    param.put("firstActiveDate", CommonUtils.getInt(context, "yxo_active_date", 0));
                    param.put("token", YXOCenter.getInstance().getToken());
                    String app_version = "";
                    try {
                        // If the package lookup fails, appVersion is sent as "".
                        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                        app_version = pi.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    param.put("appVersion", app_version);
                    param.put("time", System.currentTimeMillis());
                    param.put("exCause", crash);
                    LogUtils.logDebug(TAG, "URL: https://hwxt.yxgameapp.com/heartbeat/report");
                    // The request body is built from the full map before the token is masked. Only
                    // the separate copy made for logging shows "***".
                    String requestStr = new JSONObject(param).toString();
                    // 日志中隐藏token
                    JSONObject logParam = new JSONObject(param);
                    logParam.put("token", "***");
                    LogUtils.logDebug(TAG, "Request: " + logParam.toString());
                    String respJson = CommonUtils.httpRequest("https://hwxt.yxgameapp.com/heartbeat/report", "POST", "application/json", requestStr);
                    // Any non-empty reply counts as delivered and clears the saved record. The
                    // reply content is not inspected.
                    if (!TextUtils.isEmpty(respJson)) {
                        CommonUtils.saveString(context, "yxo_crash", "");
                    }
                } catch (Exception e) {
                    // Failures while building or sending are only logged, so the saved record
                    // survives for a later attempt.
                    LogUtils.logDebug(TAG, "reportCrash exception: " + e.getLocalizedMessage());
                }
            }
        });
    }

}

/*
 * Sends a heartbeat report to a fixed server about once a minute while the game runs. The
 * constructor fills a params map with device, game and session fields one time. run() then loops:
 * it sleeps 60 to 69 seconds, adds a serial number and the sleep length, posts the map as plain
 * JSON, logs any events the reply lists, and on an offline flag passes the server message to the
 * handler and stops. interrupt() is the stop signal. An exception that escapes run() starts a
 * replacement thread through AnalyticsTracker.heartbeatThread.
 */
package com.minolia.proguard;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.data.Constants;
import com.minolia.overseas.data.RoleInfo;

import java.io.IOException;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartbeatThread extends Thread {
    public static final String TAG = "HeartbeatThread";
    public Context context;
    public Map<String, Object> params;
    public int serialCount = 0;
    /**
     * Volatile because it is cleared from other threads by interrupt() and read by the loop on
     * each pass; the restart handler also checks it.
     */
    public volatile boolean running = true;
    public Handler handler;

    /**
     * The constructor installs this on each thread; it sees only what run() doesn't catch, that is
     * unchecked exceptions such as a NullPointerException.
     */
    public static class RestartingExceptionHandler implements UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            e.printStackTrace();
            // An ended thread can't start again: the heartbeat goes on in a new one that counts
            // on, unless it was stopped or replaced meanwhile.
            HeartbeatThread ended = (HeartbeatThread) thread;
            if (ended.running && AnalyticsTracker.heartbeatThread == ended) {
                AnalyticsTracker.heartbeatThread = new HeartbeatThread(ended.context, ended.params, ended.handler);
                AnalyticsTracker.heartbeatThread.serialCount = ended.serialCount;
                AnalyticsTracker.heartbeatThread.start();
            }
        }
    }

    /**
     * Writes into the caller's map, not a copy, so a replacement thread reuses and refreshes the
     * same map; session id and token are read once here.
     */
    public HeartbeatThread(Context context, Map<String, Object> params, Handler handler) {
        this.context = context;
        this.params = params;
        this.params.put("dataType",1);
        this.params.put("gameId", YXOCenter.getInstance().getGameId());
        this.params.put("gameAppId", YXOCenter.getInstance().getAppId());
        this.params.put("macAddress", CommonUtils.getMacAddress(context));
        this.params.put("systemIdfa",CommonUtils.getAdId(context));
        this.params.put("adid",AnalyticsTracker.getAppsFlyerUid(context));
        this.params.put("sdkIdfa", CommonUtils.getUuid(context));
        this.params.put("model", CommonUtils.getDeviceModel());
        this.params.put("release", "AND" + CommonUtils.getSystemVersion());
        this.params.put("version", Constants.version);
        this.params.put("i18n", CommonUtils.getLocale(context).getLanguage() + "-" + CommonUtils.getLocale(context).getCountry());
        this.params.put("areaCode", CommonUtils.getLocale(context).getCountry());
        this.params.put("sessionId",YXOCenter.getInstance().getSession());
        this.params.put("firstActiveDate",CommonUtils.getInt(context,"yxo_active_date",0));
        this.params.put("token", YXOCenter.getInstance().getToken());
        this.handler = handler;

        setUncaughtExceptionHandler(new RestartingExceptionHandler());
    }

    @Override
    public void interrupt() {
        // Cleared before waking the thread, so when sleep throws InterruptedException the loop
        // condition already sees false.
        running = false;
        super.interrupt();
        LogUtils.logDebug(TAG,"PeriodicThread interrupted");
    }

    @Override
    public void run() {
        while (running) {
            try {
                // Math.random() is in [0,1), so this is 60 to 69 seconds; e.g. 0.57 gives 65.
                int randomTime = (int)(Math.random() * 10 + 60);
                LogUtils.logDebug(TAG,String.format("PeriodicThread sleep %ss",randomTime));
                Thread.sleep(randomTime * 1000);

                // A stop that lands just after the sleep ends would otherwise still send one
                // report.
                if (!running) break;

                // Incremented before sending, so the first report carries 1 and a failed send
                // still uses up its number.
                int count = ++serialCount;
                params.put("serialId",count);
                params.put("blank",randomTime);
                String reportUrl = "https://hwxt.yxgameapp.com/heartbeat/report";
                LogUtils.logDebug(TAG,"URL: " + reportUrl);
                String request = new JSONObject(params).toString();
                LogUtils.logDebug(TAG,"Request: " + request);
                String responseB = CommonUtils.httpRequest(reportUrl,"POST","application/json",request);//请求
                if (TextUtils.isEmpty(responseB)) continue;
                LogUtils.logDebug(TAG,"Response: " + responseB);
                JSONObject jsonObject = new JSONObject(responseB);
                if (jsonObject.getInt("code") != 0) continue;//请求结果异常，忽略本次
                String message = jsonObject.optString("message");
                // A missing data, eventList or offline key throws JSONException, which the catch
                // below logs before the next cycle.
                JSONObject data = jsonObject.getJSONObject("data");

                //上报事件
                JSONArray eventList = data.getJSONArray("eventList");
                reportEvents(eventList);

                // Read after events are logged, so the events in a final offline reply are still
                // reported.
                int offline = data.getInt("offline");
                if (offline == 1) {
                    Message msg = handler.obtainMessage();
                    msg.obj = message;
                    handler.sendMessage(msg);
                    // Ends the loop normally, so the uncaught-exception handler doesn't restart
                    // it.
                    running = false;
                }
            } catch (InterruptedException|IOException|JSONException e) {
                e.printStackTrace();
                if (!(e instanceof InterruptedException)) LogUtils.logDebug(TAG,"Exception: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Logs each event with the current role's server and role ids; with no role there is none to
     * log them for. A JSON error is rethrown unchecked so run() catches it.
     */
    @SneakyThrows
    public final void reportEvents(JSONArray eventList) {
        RoleInfo role = YXOCenter.getInstance().getRole();
        if (eventList != null && eventList.length() > 0 && role != null) {
            JSONObject eventData;
            for (int i = 0; i < eventList.length(); i++) {
                eventData = eventList.getJSONObject(i);
                AnalyticsTracker.logCustomEvent(context, role.getServerId(),role.getRoleId(),eventData.getString("eventName"));
            }
        }
    }
}

/*
 * Runs one encrypted JSON POST per instance on a shared pool and reports the result to an
 * HttpCallback on the main thread. send() adds common device and session fields and starts the
 * task. doInBackground picks the URL, wraps the RSA-encrypted body as a content field, posts it
 * and decrypts the reply's content. onPostExecute maps the reply's code to onSuccess or onError,
 * then onComplete. The static extra object carries a value from each reply into the next request
 * of any task.
 */
package com.minolia.proguard;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.ArrayMap;

import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.data.Constants;
import com.minolia.utils.SecTool;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpTask extends AsyncTask<String, Void, String> {
    public static final String TAG = "HttpTask";
    public Map<String,Object> params;
    public Context context;
    public HttpCallback callback;
    public Dialog dialog;
    /**
     * Shared by all tasks: replaced on each parsed reply, null when that reply has none, and sent
     * by every later send().
     */
    public static JSONObject extra;
    /**
     * executeOnExecutor with this pool lets up to 50 requests run at once instead of one after
     * another; more wait in its queue.
     */
    public final static Executor THREAD_POOL = Executors.newFixedThreadPool(50);
    public HttpTask(Context context) {
        this.context = context;
    }

    /**
     * An AsyncTask executes only once, so each request needs a new instance; a null params gets a
     * fresh map, otherwise the caller's map is filled in place.
     */
    public void send(String url,Map<String,Object> params,Dialog dialog,HttpCallback callback) {
        this.params = params;
        this.dialog = dialog;
        this.callback = callback;
        if (this.params == null) this.params = new ArrayMap<>();
        this.params.put("gameId", YXOCenter.getInstance().getGameId());
        this.params.put("gameAppId",YXOCenter.getInstance().getAppId());
        this.params.put("macAddress",CommonUtils.getMacAddress(context));
        this.params.put("sdkIdfa",CommonUtils.getUuid(context));
        this.params.put("model",CommonUtils.getDeviceModel());
        this.params.put("release","AND" + CommonUtils.getSystemVersion());
        this.params.put("version", Constants.version);
        this.params.put("i18n",CommonUtils.getLocale(context).getLanguage() + "-" + CommonUtils.getLocale(context).getCountry());
        this.params.put("areaCode",CommonUtils.getLocale(context).getCountry());
        this.params.put("sessionId", YXOCenter.getInstance().getSession());
        this.params.put("firstActiveDate",CommonUtils.getInt(context,"yxo_active_date",0));
        // A token the caller put in params is kept; only a missing one is filled.
        if (!this.params.containsKey("token")) this.params.put("token",YXOCenter.getInstance().getToken());
        this.params.put("extra",extra);
        executeOnExecutor(THREAD_POOL,url);
    }

    @Override
    public void onCancelled() {
        // With the callback cleared, doInBackground skips decrypting a reply that arrives after
        // cancel. onPostExecute won't run, so the dialog is dismissed here.
        super.onCancelled();
        if (callback != null) callback = null;
        if (dialog != null) dialog.dismiss();
    }

    @Override
    public void onPostExecute(String s) {
        super.onPostExecute(s);
        if (dialog != null) dialog.dismiss();
        if (callback != null) {
            if (s != null) {
                try {
                    // s is decrypted text; if decryption failed it is "", which makes this throw
                    // and ends in onError -2.
                    JSONObject jsonObject = new JSONObject(s);
                    int code = jsonObject.getInt("code");
                    extra = jsonObject.optJSONObject("extra");
                    if (code == 0) {
                        callback.onSuccess(jsonObject.optJSONObject("data"));
                    }else {
                        // A non-zero reply without message throws here and is reported as -2
                        // instead.
                        callback.onError(code,jsonObject.getString("message"),jsonObject.optJSONObject("data"));
                    }
                } catch (JSONException e) {
                    LogUtils.logDebug(TAG,"Http response body wasn't json format!");
                    // -2 marks an unreadable reply and -1 no reply; both use the string resource
                    // named yxo_http_error.
                    callback.onError(-2,ResourceUtils.getString(context,"yxo_http_error"),null);
                    e.printStackTrace();
                }
            }else {
                LogUtils.logDebug(TAG,"Http connect exception or http code wasn't 200!");
                if (isCancelled()) {
                    //由于任务被取消导致返回null时，不回调onError
                }else {
                    callback.onError(-1,ResourceUtils.getString(context,"yxo_http_error"),null);
                }
            }
            callback.onComplete();
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (dialog != null) dialog.show();
    }

    @Override
    public String doInBackground(String... strings) {
        // Filled here rather than in send(), so these two lookups run on the pool thread.
        this.params.put("systemIdfa",CommonUtils.getAdId(context));
        this.params.put("adid",AnalyticsTracker.getAppsFlyerUid(context));

        String url;
        // Anything not starting with http is a path appended to the fixed base address.
        if (strings[0].startsWith("http")) {
            url = strings[0];
        }else {
            url = "https://hwsdk.yxgameapp.com/" + strings[0];
        }
        LogUtils.logDebug(TAG,"URL: " + url);
        String request = new JSONObject(params).toString();
        LogUtils.logDebug(TAG,"Request: " + request);
        try {
            String sec;
            String requestB = RsaUtils.rsaEncrypt(request);
            // Only that exact address, passed as the whole argument, gets the extra sec field from
            // SecTool.
            if (Objects.equals("https://hwjssb.yxgameapp.com/report/role",strings[0])) {
                sec = SecTool.toEncode(context,requestB);
                // Built by concatenation: base64 text holds no quote or backslash, so it needs no
                // JSON escaping.
                request = "{\"content\":\"" + requestB + "\", \"sec\":\"" + sec + "\"}";
            }else {
                request = "{\"content\":\"" + requestB + "\"}";
            }
            String responseB = CommonUtils.httpRequest(url,"POST","application/json",request);
            // A reply without content throws and, like any failure here, yields null.
            if (callback != null && responseB != null) {
                JSONObject jsonObject = new JSONObject(responseB);
                String response = RsaUtils.rsaDecrypt(jsonObject.getString("content"));
                LogUtils.logDebug(TAG,"Response: " + response);
                return response;
            }else {
                return null;
            }
        } catch (Exception e) {
            LogUtils.logDebug(TAG,"Exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return null;
    }
}

/*
 * Variant of HttpTask that may first wait retryDelay seconds. It then posts the same encrypted
 * body up to retryCnt times, retryInterval seconds apart, and stops at the first reply whose
 * decrypted code is 0. The retry fields must be set before send(), which starts the task. The
 * result goes through HttpTask's onPostExecute; unlike the base task, no sec field is added.
 */
package com.minolia.proguard;

import android.content.Context;

import org.json.JSONObject;

public class RetryHttpTask extends HttpTask {
    /**
     * A value of 0 or 1 still makes one attempt, since the loop tests its condition after the
     * body.
     */
    public int retryCnt = 0;
    public int retryInterval = 0;
    public int retryDelay = 0;
    public RetryHttpTask(Context context) {
        super(context);
    }

    @Override
    public String doInBackground(String... strings) {
        if (retryDelay > 0 ) {
            try {
                LogUtils.logDebug(TAG,"Delay: " + retryDelay * 1000);
                // An interrupted delay goes on to the request, unless the task was cancelled.
                Thread.sleep(retryDelay * 1000);
            } catch (InterruptedException e) {
                if (isCancelled()) return null;
            }
        }
        this.params.put("systemIdfa",CommonUtils.getAdId(context));
        this.params.put("adid",AnalyticsTracker.getAppsFlyerUid(context));

        String url;
        if (strings[0].startsWith("http")) {
            url = strings[0];
        }else {
            url = "https://hwsdk.yxgameapp.com/" + strings[0];
        }
        LogUtils.logDebug(TAG,"URL: " + url);
        String request = new JSONObject(params).toString();
        LogUtils.logDebug(TAG,"Request: " + request);
        // Encrypted once, so every attempt sends the same body.
        String requestB = RsaUtils.rsaEncrypt(request);
        request = "{\"content\":\"" + requestB + "\"}";
        String response = null;
        int count = 0;
        do {
            LogUtils.logDebug(TAG,"RequestCount = " + count);
            try {
                String responseB = CommonUtils.httpRequest(url,"POST","application/json",request);
                // A reply that can't be decrypted counts as none.
                response = null;
                if (responseB != null) {
                    JSONObject jsonObject = new JSONObject(responseB);
                    response = RsaUtils.rsaDecrypt(jsonObject.getString("content"));
                    LogUtils.logDebug(TAG,"Response: " + response);
                    jsonObject = new JSONObject(response);
                    // A non-zero code is kept and retried; if it is the last attempt, that reply
                    // is returned and reaches onError.
                    if (jsonObject.getInt("code") == 0) {
                        break;
                    }
                }
            } catch (Exception e) {
                LogUtils.logDebug(TAG,"Exception: " + e.getLocalizedMessage());
            }
            count++;
            // No sleep after the last attempt: with retryCnt 3 and retryInterval 2, sleeps follow
            // attempts 1 and 2 only.
            if ((retryCnt - count > 0) && (retryInterval > 0)) {
                try {
                    Thread.sleep(retryInterval * 1000);
                    LogUtils.logDebug(TAG,"Sleep: " + retryInterval * 1000);
                } catch (InterruptedException e) {
                    if (isCancelled()) return null;
                }
            }
        } while (count < retryCnt);
        return response;
    }
}

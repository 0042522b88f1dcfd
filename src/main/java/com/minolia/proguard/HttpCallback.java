/*
 * Outcome hooks for HttpTask, each a no-op until overridden: onSuccess or onError, then
 * onComplete.
 */
package com.minolia.proguard;

import org.json.JSONObject;

public abstract class HttpCallback {
    public void onSuccess(JSONObject data) {

    }

    public void onError(int code,String msg,JSONObject data) {

    }

    public void onComplete() {

    }
}

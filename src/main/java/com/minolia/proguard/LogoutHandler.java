/*
 * Handles a logout message on the looper it was built with: shows msg.obj as a toast, so obj must
 * be a String or null, sends the local "com.yxoc.logout" broadcast, then calls YXOCenter's logout
 * for the activity.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.minolia.overseas.YXOCenter;

public class LogoutHandler extends Handler {
    public final Activity activity;

    public LogoutHandler(Looper mainLooper, Activity activity) {
        super(mainLooper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {

        // 展示提示
        CommonUtils.showToast(activity, (String) msg.obj, true, true);
        // 退出登录
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent("com.yxoc.logout"));
        // 通知外部退出
        YXOCenter.getInstance().logout(activity);
    }
}

/*
 * Handles the server reply to a role event report. For ENTER_GAME it clears the first-game flag in
 * the "YXO_SP" preferences and may show an activity tip through FloatManager. For every event type
 * it forwards each name in "eventList" to AnalyticsTracker with the role's server and role ids.
 * onComplete saves the event type under "yxo_event_reported".
 */
package com.minolia.proguard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.minolia.overseas.data.Constants;
import com.minolia.overseas.data.RoleInfo;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleEventCallback extends HttpCallback {
    public final int eventType;
    public final Activity activity;
    public final RoleInfo roleInfo;

    public RoleEventCallback(int eventType, Activity activity, RoleInfo roleInfo) {
        this.eventType = eventType;
        this.activity = activity;
        this.roleInfo = roleInfo;
    }

    /**
     * A missing "eventList", or an entry without "eventName", throws JSONException, which Lombok's
     * SneakyThrows rethrows without a throws clause, so the remaining names are not logged.
     */
    @SneakyThrows
    @Override
    public void onSuccess(JSONObject json) {
        if (eventType == Constants.EventType.ENTER_GAME) {
            if (activity.getSharedPreferences("YXO_SP", Context.MODE_PRIVATE).getBoolean("yxo_is_first_game", true)) {
                SharedPreferences.Editor editor = activity.getSharedPreferences("YXO_SP", Context.MODE_PRIVATE).edit();
                editor.putBoolean("yxo_is_first_game", false);
                editor.apply();
            }
            JSONObject activityTips = json.optJSONObject("activityTips");
            if (FloatManager.instance != null && activityTips != null) {
                // A tip is shown only when FloatManager has an instance and isShow is non-zero; a
                // missing isShow reads as 0.
                if (activityTips.optInt("isShow") != 0) {
                    FloatManager.instance.showTip(activityTips.optString("iconUrl"),activityTips.optString("tips"), activityTips.optString("activityUrl"),activityTips.optInt("reachTo"));
                }
            }
        }
        JSONArray eventList = json.getJSONArray("eventList");
        if (eventList.length() > 0) {
            for (int i = 0; i < eventList.length(); i++) {
                JSONObject jsonObject = eventList.getJSONObject(i);
                String eventName = jsonObject.getString("eventName");
                AnalyticsTracker.logCustomEvent(activity, roleInfo.getServerId(), roleInfo.getRoleId(), eventName);
            }
        }
    }

    @Override
    public void onComplete() {
        CommonUtils.saveInt(activity, "yxo_event_reported", eventType);
    }
}

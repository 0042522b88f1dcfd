/*
 * Once the HTTP report finishes, onComplete saves the given event type under the
 * "yxo_event_reported" key for the activity.
 */
package com.minolia.proguard;

import android.app.Activity;

public class EventReportCallback extends HttpCallback {
    public final Activity activity;
    public final int eventType;

    public EventReportCallback(Activity activity, int eventType) {
        this.activity = activity;
        this.eventType = eventType;
    }

    @Override
    public void onComplete() {
        CommonUtils.saveInt(activity, "yxo_event_reported", eventType);
    }
}

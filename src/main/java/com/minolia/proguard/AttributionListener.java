/*
 * Receives attribution conversion data, posts it to the server and uses the reply to decide which
 * analytics SDKs to start. The work runs only while AnalyticsTracker.enabled is false. The success
 * callback stores analyticsMode, adChannel, eventNames and the SDK handles as AnalyticsTracker
 * statics and then sets enabled, so later conversion callbacks return at once. Firebase and
 * Facebook are each initialised only while their AnalyticsTracker field is null. The other three
 * listener callbacks only log.
 */
package com.minolia.proguard;

import android.app.Application;
import android.content.Context;
import android.util.ArrayMap;

import com.appsflyer.AppsFlyerConversionListener;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import org.json.JSONObject;

public class AttributionListener implements AppsFlyerConversionListener {

    /**
     * Used for resources and for SDK setup; the Facebook path casts it to Application, so it must
     * be an Application instance or that path throws and ends in the catch.
     */
    public final Context context;

    public AttributionListener(Context context) {
        this.context = context;
    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> conversionData) {
        // Once an earlier reply has enabled tracking, further conversion data is not sent again.
        if (AnalyticsTracker.enabled) {
            return;
        }
        // Retry settings are set on the task before send; the reply is handled only in onSuccess
        // of the callback below.
        RetryHttpTask task = new RetryHttpTask(context);
        task.retryCnt = 3;
        task.retryInterval = 10;
        ArrayMap<String, Object> params = new ArrayMap<>();
        // The whole conversion map is nested under one "attribution" key rather than flattened
        // into the request.
        params.put("attribution", conversionData);
        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // A missing analyticsMode reads as 0, which starts both SDKs; in mode 1 a campaign
                // starting with neither prefix starts nothing.
                AnalyticsTracker.analyticsMode = json.optInt("analyticsMode", 0);
                String campaign = json.optString("campaign");
                try {
                    AnalyticsTracker.eventNames = context.getResources().getStringArray(
                            ResourceUtils.getResourceId(context, "array", "analytics_event_names"));
                    StringBuilder sb = new StringBuilder(" in_sdk_eventNames: ");
                    StringBuilder sb2 = new StringBuilder();
                    if (AnalyticsTracker.eventNames != null && AnalyticsTracker.eventNames.length > 0) {
                        for (String eventName : AnalyticsTracker.eventNames) {
                            sb2.append(eventName).append(",");
                        }
                        // Drops the trailing comma, so names ["a", "b"] log as "a,b" instead of
                        // "a,b,"; skipped when the array is empty, so there is nothing to delete.
                        sb2.deleteCharAt(sb2.length() - 1);
                    }
                    LogUtils.logDebug(AnalyticsTracker.TAG, sb.append(sb2.toString()).toString());
                    if (AnalyticsTracker.analyticsMode == 0) {
                        if (AnalyticsTracker.firebaseAnalytics == null) {
                            FirebaseApp.initializeApp(context);
                            AnalyticsTracker.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                            LogUtils.logDebug(AnalyticsTracker.TAG, "Firebase SDK initialization successful");
                        }
                        if (AnalyticsTracker.facebookLogger == null) {
                            FacebookSdk.setApplicationId(ResourceUtils.getString(context, "facebook_app_id"));
                            FacebookSdk.sdkInitialize(context);
                            AppEventsLogger.activateApp((Application) context);
                            AnalyticsTracker.facebookLogger = AppEventsLogger.newLogger(context);
                            LogUtils.logDebug(AnalyticsTracker.TAG, "Facebook SDK initialization successful");
                        }
                    } else if (AnalyticsTracker.analyticsMode == 1) {
                        // In mode 1 only the channel named by the campaign prefix is recorded and
                        // initialised, for example "GoogleAds_x" starts Firebase only; any mode
                        // other than 0 or 1 starts neither.
                        if (campaign.startsWith("GoogleAds")) {
                            AnalyticsTracker.adChannel = "GoogleAds";
                            if (AnalyticsTracker.firebaseAnalytics == null) {
                                FirebaseApp.initializeApp(context);
                                AnalyticsTracker.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                                LogUtils.logDebug(AnalyticsTracker.TAG, "Firebase SDK initialization successful");
                            }
                        } else if (campaign.startsWith("Facebook")) {
                            AnalyticsTracker.adChannel = "Facebook";
                            if (AnalyticsTracker.facebookLogger == null) {
                                FacebookSdk.setApplicationId(ResourceUtils.getString(context, "facebook_app_id"));
                                FacebookSdk.sdkInitialize(context);
                                AppEventsLogger.activateApp((Application) context);
                                AnalyticsTracker.facebookLogger = AppEventsLogger.newLogger(context);
                                LogUtils.logDebug(AnalyticsTracker.TAG, "Facebook SDK initialization successful");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including a missing event-name array or a failed Application
                    // cast, skips the remaining SDK setup but still falls through to enabling
                    // tracking below.
                    LogUtils.logError(AnalyticsTracker.TAG, "get eventNames exception, and don't initialize Analytics! " + e.getLocalizedMessage());
                }
                // Runs whether or not setup succeeded, so once a reply arrives, later conversion
                // callbacks no longer resend.
                AnalyticsTracker.setEnabled(true);
            }
        };
        task.send("user/adTracking/attribution", params, null, httpCallback);
    }

    @Override
    public void onConversionDataFail(String s) {
        LogUtils.logDebug(AnalyticsTracker.TAG, "onConversionDataFail: " + s);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> map) {
        LogUtils.logDebug(AnalyticsTracker.TAG, "Attribution: " + map.toString());
    }

    @Override
    public void onAttributionFailure(String s) {
        LogUtils.logDebug(AnalyticsTracker.TAG, "onAttributionFailure: " + s);
    }
}

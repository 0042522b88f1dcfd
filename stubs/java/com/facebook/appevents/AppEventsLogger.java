// Stand-in for the Facebook SDK's AppEventsLogger (Facebook analytics, not to be had here): logs
// what it is given and keeps it, one line an entry, in standInLog for tests to read
// ("activateApp <package>", "logEvent <name> <params>", "logPurchase <amount> <currency> <params>",
// "setUserID <id>").
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {

    public static final List<String> standInLog = Collections.synchronizedList(new ArrayList<>());

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        record("activateApp " + application.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void setUserID(String userID) {
        record("setUserID " + userID);
    }

    public void logEvent(String eventName, Bundle parameters) {
        record("logEvent " + eventName + " " + parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        record("logPurchase " + purchaseAmount + " " + currency + " " + parameters);
    }

    /**
     * Nothing leaves the device here, unlike the SDK, which uploads logged events to Facebook.
     */
    private static void record(String entry) {
        Log.i("StandIn.AppEventsLogger", entry);
        standInLog.add(entry);
    }
}

// Stand-in for Firebase's FirebaseAnalytics (Firebase analytics, not to be had here): logs what
// it is given and keeps it, one line an entry, in standInLog for tests to read
// ("logEvent <name> <params>", "setUserId <id>").
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    public static final List<String> standInLog = Collections.synchronizedList(new ArrayList<>());

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Takes any name; Firebase drops events whose names are too long or use reserved prefixes, and
     * uploads the rest.
     */
    public void logEvent(String name, Bundle params) {
        record("logEvent " + name + " " + params);
    }

    public void setUserId(String id) {
        record("setUserId " + id);
    }

    private static void record(String entry) {
        Log.i("StandIn.FirebaseAnalytics", entry);
        standInLog.add(entry);
    }
}

// Stand-in for the Facebook SDK's FacebookSdk (Facebook services, not to be had here): keeps the
// application id and the application Context it was initialised with.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private static String applicationId;
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    /**
     * No app id is read from the manifest here, unlike the SDK; only setApplicationId sets it.
     */
    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        Log.i("StandIn.Facebook", "sdkInitialize app id " + applicationId + " for "
                + applicationContext.getPackageName());
    }
}

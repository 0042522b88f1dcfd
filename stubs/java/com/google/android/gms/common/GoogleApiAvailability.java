// Stand-in for Play services' GoogleApiAvailability (Play services, not to be had here): reports
// Play services as available (0, ConnectionResult.SUCCESS).
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        Log.i("StandIn.GoogleApi", "Play services available for " + context.getPackageName());
        // Always SUCCESS here; the real check reports missing or outdated Play services.
        return 0;
    }
}

// Stand-in for Firebase's FirebaseApp (Firebase services, not to be had here): the default app,
// made once for the application Context.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // Always makes the app; Firebase returns null when the app's resources lack its options.
        if (defaultApp == null) {
            defaultApp = new FirebaseApp(context.getApplicationContext());
            Log.i("StandIn.Firebase", "initializeApp " + defaultApp.applicationContext.getPackageName());
        }
        return defaultApp;
    }
}

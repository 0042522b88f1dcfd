// Stand-in for Google Sign-In's GoogleSignInClient (Play services sign-in, not to be had here):
// builds the sign-in Intent described in GoogleSignIn and signs the last account out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent("standin.google.SIGN_IN").setPackage(activity.getPackageName())
                .putExtra("client_id", options.serverClientId)
                .putExtra("request_email", options.requestEmail);
    }

    /**
     * Finishes at once; the real signOut Task completes later, after Play services signs out.
     */
    public Task<Void> signOut() {
        GoogleSignIn.lastAccount = null;
        return Tasks.forResult(null);
    }
}

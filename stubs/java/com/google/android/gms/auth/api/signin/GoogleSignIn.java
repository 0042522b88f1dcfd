// Stand-in for Google Sign-In's GoogleSignIn (Play services sign-in, not to be had here). The
// sign-in Intent (GoogleSignInClient.getSignInIntent) has action "standin.google.SIGN_IN" and
// extras "client_id" (the requested id token audience) and "request_email". Whoever plays the
// user answers with a result Intent carrying the extras "id" (account id), "id_token" and
// optionally "email"; no data, or data without "id_token", means the user canceled
// (ApiException 12501, SIGN_IN_CANCELLED).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    /**
     * Held in memory only, unlike Google Sign-In, whose last signed-in account survives app
     * restarts.
     */
    static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Any failure is 12501 here; the real call passes on the status the sign-in returned.
        if (data == null || data.getStringExtra("id_token") == null) {
            Log.i("StandIn.GoogleSignIn", "sign-in canceled");
            return Tasks.forException(new ApiException(new Status(12501, "Sign in action cancelled")));
        }
        lastAccount = new GoogleSignInAccount(data.getStringExtra("id"),
                data.getStringExtra("id_token"), data.getStringExtra("email"));
        Log.i("StandIn.GoogleSignIn", "signed in " + lastAccount.getId());
        return Tasks.forResult(lastAccount);
    }
}

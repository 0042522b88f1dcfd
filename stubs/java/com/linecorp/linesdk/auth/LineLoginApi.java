// Stand-in for the LINE SDK's LineLoginApi (LINE login, not to be had here). getLoginIntent gives
// an Intent with action "standin.line.LOGIN" and extras "channel_id" and "scopes" (a String array
// of scope codes). Whoever plays the user answers with a result Intent carrying the extra
// "access_token" (SUCCESS), or "error" (a message; INTERNAL_ERROR); no data, or data with
// neither, means the user canceled (CANCEL).
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.Scope;

import java.util.ArrayList;
import java.util.List;

public final class LineLoginApi {

    private static final String TAG = "StandIn.LineLogin";
    private static List<Scope> requestedScopes = new ArrayList<>();

    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        requestedScopes = params.getScopes();
        String[] codes = new String[requestedScopes.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = requestedScopes.get(i).getCode();
        }
        return new Intent("standin.line.LOGIN").setPackage(context.getPackageName())
                .putExtra("channel_id", channelId)
                .putExtra("scopes", codes);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        if (data != null && data.getStringExtra("error") != null) {
            Log.i(TAG, "login failed: " + data.getStringExtra("error"));
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null,
                    new LineApiError(data.getStringExtra("error")));
        }
        // No data counts as CANCEL here; the LINE SDK reports a null Intent as INTERNAL_ERROR.
        if (data == null || data.getStringExtra("access_token") == null) {
            Log.i(TAG, "login canceled");
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, new LineApiError("canceled"));
        }
        Log.i(TAG, "logged in");
        LineAccessToken token = new LineAccessToken(data.getStringExtra("access_token"));
        // The scopes come from the last getLoginIntent call, not from the answer, unlike the SDK,
        // which returns those actually granted.
        return new LineLoginResult(LineApiResponseCode.SUCCESS, new LineCredential(token, requestedScopes), null);
    }
}

// Stand-in for Google Sign-In's GoogleSignInOptions (Play services sign-in, not to be had here):
// what the sign-in asks for (an id token for a server client id, the email).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    String serverClientId;
    boolean requestEmail;

    public static final class Builder {
        private final GoogleSignInOptions options = new GoogleSignInOptions();

        public Builder(GoogleSignInOptions base) {
            options.serverClientId = base.serverClientId;
            options.requestEmail = base.requestEmail;
        }

        public Builder requestIdToken(String serverClientId) {
            options.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            options.requestEmail = true;
            return this;
        }

        /**
         * Hands out the Builder's own object, so later Builder calls still change it; the real
         * build makes a copy.
         */
        public GoogleSignInOptions build() {
            return options;
        }
    }
}

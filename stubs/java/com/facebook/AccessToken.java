// Stand-in for the Facebook SDK's AccessToken (Facebook login, not to be had here): the token and
// user id of the signed-in user, and the current token (set on login, cleared on logOut).
package com.facebook;

public final class AccessToken {

    /**
     * Only this static field holds the token; the Facebook SDK also caches it so it survives app
     * restarts.
     */
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}

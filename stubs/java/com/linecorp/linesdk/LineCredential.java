// Stand-in for the LINE SDK's LineCredential (LINE login, not to be had here): the access token
// and scopes a login granted.
package com.linecorp.linesdk;

import java.util.List;

public class LineCredential {

    private final LineAccessToken accessToken;
    private final List<Scope> scopes;

    public LineCredential(LineAccessToken accessToken, List<Scope> scopes) {
        this.accessToken = accessToken;
        this.scopes = scopes;
    }

    public LineAccessToken getAccessToken() {
        return accessToken;
    }
}

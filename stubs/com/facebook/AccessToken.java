// Stand-in for the Facebook SDK's AccessToken (sign-in SDK, no service here): the token that
// LoginManager's stand-in issues, kept as the current one until logOut.
package com.facebook;

public class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        // This stub only holds the token in memory, while the SDK also caches it and broadcasts
        // the change.
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }
}

// Stand-in for Account Kit's AccessToken: the token a finished phone check gives.
package com.facebook.accountkit;

public class AccessToken {
    final String token;

    AccessToken(String token) {
        this.token = token;
    }
}

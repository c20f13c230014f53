// Stand-in for Google Play services' sign-in screen (no service here): it shows nothing and
// finishes with RESULT_OK and the identity the settings name: system properties lovely.signin.id
// (default 1047382916), lovely.signin.email (default social@lovely.test) and lovely.signin.name
// (default "Social Tester"), plus a new id token.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class SignInHubActivity extends Activity {
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_ID_TOKEN = "idToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra(EXTRA_ID, System.getProperty("lovely.signin.id", "1047382916"));
        data.putExtra(EXTRA_EMAIL, System.getProperty("lovely.signin.email", "social@lovely.test"));
        data.putExtra(EXTRA_DISPLAY_NAME, System.getProperty("lovely.signin.name", "Social Tester"));
        // The token is a fresh random value for each sign-in, not a signed JWT like Google's ID
        // tokens.
        data.putExtra(EXTRA_ID_TOKEN, "google-" + UUID.randomUUID());
        setResult(RESULT_OK, data);
        finish();
    }
}

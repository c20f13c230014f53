// Stand-in for Google Play services' GoogleSignInApi (sign-in SDK, no service here): the sign-in
// intent opens the stand-in SignInHubActivity, which answers with the identity the settings name;
// getSignInResultFromIntent reads that answer back.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    private static final int SUCCESS = 0;
    // Google's status code for a sign-in the user cancelled.
    private static final int SIGN_IN_CANCELLED = 12501;

    public PendingResult<Status> signOut(GoogleApiClient client) {
        // Nothing is signed out, and a success status is always returned. Play services would
        // clear the signed-in account.
        return new PendingResult<Status>(new Status(SUCCESS, null));
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInHubActivity.class);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(SignInHubActivity.EXTRA_ID)) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, null));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(
                data.getStringExtra(SignInHubActivity.EXTRA_ID),
                data.getStringExtra(SignInHubActivity.EXTRA_EMAIL),
                data.getStringExtra(SignInHubActivity.EXTRA_DISPLAY_NAME),
                data.getStringExtra(SignInHubActivity.EXTRA_ID_TOKEN));
        return new GoogleSignInResult(account, new Status(SUCCESS, null));
    }
}

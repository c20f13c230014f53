// Stand-in for the Facebook SDK's LoginManager (sign-in SDK, no service here): a login succeeds
// at once, without a Facebook screen. It issues a new current AccessToken and answers the
// callback registered by then, on the main thread. GraphRequest's "me" names the identity.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final String TAG = "FacebookLogin";
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
        // The SDK also clears the current Profile, but this stub clears only the token.
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * The answer is posted, so a callback registered right after this call still receives it.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i(TAG, "logInWithReadPermissions " + permissions);
        // The activity and permissions are ignored beyond this log, and the token records no
        // permissions, unlike the SDK's.
        final AccessToken token = new AccessToken("fb-" + UUID.randomUUID());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken.setCurrentAccessToken(token);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    /**
     * Results come without an activity result, so the callback is kept here, not in the manager.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}

// Stand-in for the Kakao SDK's UserManagement (sign-in SDK, no service here): requestMe answers
// with the identity the settings name: system properties lovely.signin.id (a number, default
// 1047382916), lovely.signin.name (default "Social Tester") and lovely.signin.email (default
// social@lovely.test). Answers come on the main thread.
package com.kakao.usermgmt;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;

public final class UserManagement {

    private UserManagement() {
    }

    public static void requestMe(final MeResponseCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (!Session.getCurrentSession().isOpened()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSessionClosed(new ErrorResult("session is closed"));
                }
            });
            return;
        }
        final UserProfile profile = new UserProfile(
                Long.parseLong(System.getProperty("lovely.signin.id", "1047382916")),
                System.getProperty("lovely.signin.name", "Social Tester"),
                System.getProperty("lovely.signin.email", "social@lovely.test"));
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The stub never calls onNotSignedUp, while the Kakao SDK calls it for a user not
                // signed up to the app.
                callback.onSuccess(profile);
                callback.onSuccessForUiThread(profile);
            }
        });
    }

    public static void requestLogout(final LogoutResponseCallback callback) {
        Session.getCurrentSession().close();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleteLogout();
            }
        });
    }
}

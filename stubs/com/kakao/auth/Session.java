// Stand-in for the Kakao SDK's Session (sign-in SDK, no service here): open signs in at once,
// without a Kakao login screen, and tells the callbacks on the main thread. The identity is the
// one UserManagement.requestMe answers with (lovely.signin.* settings).
package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private static final String TAG = "KakaoSession";
    private static Session currentSession;

    private final List<ISessionCallback> callbacks = new ArrayList<ISessionCallback>();
    private volatile boolean opened;

    private Session() {
    }

    public static synchronized Session getCurrentSession() {
        if (currentSession == null) {
            currentSession = new Session();
        }
        return currentSession;
    }

    public synchronized void addCallback(ISessionCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * No login screen is started here, so no activity result belongs to the session.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(AuthType authType, Activity activity) {
        Log.i(TAG, "open " + authType);
        opened = true;
        final List<ISessionCallback> targets;
        synchronized (this) {
            targets = new ArrayList<ISessionCallback>(callbacks);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ISessionCallback callback : targets) {
                    // The stub never calls onSessionOpenFailed, while the Kakao SDK calls it when
                    // login fails or is cancelled.
                    callback.onSessionOpened();
                }
            }
        });
    }

    public void close() {
        opened = false;
    }
}

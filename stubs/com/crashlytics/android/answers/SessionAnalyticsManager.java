// Stand-in for the Answers SessionAnalyticsManager (analytics, not served): activity lifecycle
// events are logged, not sent.
package com.crashlytics.android.answers;

import android.app.Activity;
import android.util.Log;

class SessionAnalyticsManager {
    private static final String TAG = "Answers";

    public void onLifecycle(Activity activity, SessionEvent.Type type) {
        Log.d(TAG, "lifecycle " + type + " " + activity.getClass().getName());
    }
}

// Stand-in for the Answers BackgroundManager (analytics, not served): tracks whether the app's
// activities are paused, and logs each change.
package com.crashlytics.android.answers;

import android.util.Log;

class BackgroundManager {
    private static final String TAG = "Answers";
    private boolean inBackground;

    public void onActivityResumed() {
        if (inBackground) {
            inBackground = false;
            Log.d(TAG, "foreground");
        }
    }

    public void onActivityPaused() {
        if (!inBackground) {
            inBackground = true;
            Log.d(TAG, "background");
        }
    }
}

/*
 * Forwards Android activity lifecycle callbacks to the session analytics manager as START, RESUME,
 * PAUSE and STOP session events. Resume and pause are also passed on to the background manager, in
 * each case after the analytics event has been handed over. The created, save-instance-state and
 * destroyed callbacks do nothing.
 */
package com.crashlytics.android.answers;

import android.app.Activity;
import android.os.Bundle;

class ActivityLifecycleListener extends io.fabric.sdk.android.ActivityLifecycleManager.Callbacks {

    private final SessionAnalyticsManager analyticsManager;
    private final BackgroundManager backgroundManager;

    public ActivityLifecycleListener(SessionAnalyticsManager analyticsManager, BackgroundManager backgroundManager) {
        this.analyticsManager = analyticsManager;
        this.backgroundManager = backgroundManager;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        analyticsManager.onLifecycle(activity, SessionEvent.Type.START);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        analyticsManager.onLifecycle(activity, SessionEvent.Type.RESUME);
        // The RESUME event is recorded before the background manager hears of the resume, and
        // PAUSE likewise comes before its pause notice below.
        backgroundManager.onActivityResumed();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        analyticsManager.onLifecycle(activity, SessionEvent.Type.PAUSE);
        backgroundManager.onActivityPaused();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        analyticsManager.onLifecycle(activity, SessionEvent.Type.STOP);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

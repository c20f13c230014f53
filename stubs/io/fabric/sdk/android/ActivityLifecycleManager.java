// Stand-in for Fabric's ActivityLifecycleManager (Fabric not served): only its Callbacks base,
// an ActivityLifecycleCallbacks whose methods do nothing until overridden.
package io.fabric.sdk.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityLifecycleManager {

    /**
     * Fabric's manager has a public constructor taking a Context and registers Callbacks with the
     * application; this stub cannot be created and registers nothing.
     */
    private ActivityLifecycleManager() {
    }

    public abstract static class Callbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}

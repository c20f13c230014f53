/*
 * Stores one boolean flag, "analytics_launched", in a preference store named "settings". build
 * creates that store from a Context, while the package-private constructor takes any
 * PreferenceStore. The flag can only be set to true, and reading it returns false until it has
 * been set.
 */
package com.crashlytics.android.answers;

import android.annotation.SuppressLint;
import android.content.Context;

class AnalyticsPreferences {
    private final io.fabric.sdk.android.services.persistence.PreferenceStore prefStore;

    public static AnalyticsPreferences build(Context context) {
        final io.fabric.sdk.android.services.persistence.PreferenceStore prefStore =
                new io.fabric.sdk.android.services.persistence.PreferenceStoreImpl(context, "settings");
        return new AnalyticsPreferences(prefStore);
    }

    AnalyticsPreferences(io.fabric.sdk.android.services.persistence.PreferenceStore prefStore) {
        this.prefStore = prefStore;
    }

    @SuppressLint("CommitPrefEdits")
    public void setAnalyticsLaunched() {
        // The edit is written through prefStore.save rather than committed directly, which is why
        // the CommitPrefEdits lint warning is suppressed here.
        prefStore.save(prefStore.edit().putBoolean("analytics_launched", true));
    }

    @SuppressLint("CommitPrefEdits")
    public boolean hasAnalyticsLaunched() {
        return prefStore.get().getBoolean("analytics_launched", false);
    }
}

/*
 * Implements AnalyticsFilesManager by ignoring every call: events are neither stored nor sent,
 * settings are discarded, and no roll-over is scheduled or cancelled.
 */
package com.crashlytics.android.answers;

import java.io.IOException;

class NoOpAnalyticsManager implements AnalyticsFilesManager {

    @Override
    public void processEvent(SessionEvent.Builder builder) {
        // NoOp
    }

    @Override
    public void deleteAllEvents() {
        // NoOp
    }

    @Override
    public void sendEvents() {
        // NoOp
    }

    @Override
    public void setAnalyticsSettingsData(io.fabric.sdk.android.services.settings.AnalyticsSettingsData analyticsSettingsData,
            String protocolAndHostOverride) {
        // NoOp
    }

    @Override
    public boolean rollFileOver() throws IOException {
        // NoOp
        return false;
    }

    @Override
    public void scheduleTimeBasedRollOverIfNeeded() {
        // NoOp
    }

    @Override
    public void cancelTimeBasedFileRollOver() {
        // NoOp
    }
}

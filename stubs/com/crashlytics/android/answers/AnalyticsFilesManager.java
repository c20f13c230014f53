// Stand-in for the Answers analytics files manager (analytics, not served): stores session events
// in files and sends them.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.services.settings.AnalyticsSettingsData;

import java.io.IOException;

interface AnalyticsFilesManager {
    void processEvent(SessionEvent.Builder builder);

    void deleteAllEvents();

    void sendEvents();

    void setAnalyticsSettingsData(AnalyticsSettingsData analyticsSettingsData, String protocolAndHostOverride);

    boolean rollFileOver() throws IOException;

    void scheduleTimeBasedRollOverIfNeeded();

    void cancelTimeBasedFileRollOver();
}

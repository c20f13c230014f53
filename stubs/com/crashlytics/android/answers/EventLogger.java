// Stand-in for the Answers EventLogger (analytics, not served): a sink for named events.
package com.crashlytics.android.answers;

import android.os.Bundle;

public interface EventLogger {
    void logEvent(String name, Bundle params);

    void logEvent(String origin, String name, Bundle params);
}

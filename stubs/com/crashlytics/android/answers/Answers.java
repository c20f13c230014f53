// Stand-in for the Answers kit's entry point (analytics, not served): each logged event is kept
// in a list that tests can read and clear, and written to the log. Nothing is sent.
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();
    private static final List<BaseEvent<?>> LOGGED_EVENTS = Collections.synchronizedList(new ArrayList<BaseEvent<?>>());

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    /**
     * Every event logged since the process started, oldest first.
     */
    public static List<BaseEvent<?>> getLoggedEvents() {
        return LOGGED_EVENTS;
    }

    public void logCustom(CustomEvent event) {
        record(event);
    }

    public void logContentView(ContentViewEvent event) {
        record(event);
    }

    private void record(BaseEvent<?> event) {
        LOGGED_EVENTS.add(event);
        Log.i(TAG, event.toString());
    }
}

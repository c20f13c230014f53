/*
 * Holds an event name and its parameter Bundle in final fields; the getters return the exact
 * references passed to the constructor.
 */
package com.crashlytics.android.answers;

import android.os.Bundle;

public class AnswersEventData {

    private final String eventName;
    private final Bundle eventParams;

    AnswersEventData(String eventName, Bundle eventParams) {
        this.eventName = eventName;
        this.eventParams = eventParams;
    }

    public String getEventName() {
        return eventName;
    }

    public Bundle getEventParams() {
        return eventParams;
    }
}

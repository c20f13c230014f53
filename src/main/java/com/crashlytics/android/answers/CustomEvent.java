/*
 * Custom event with a caller-chosen name. A null name throws NullPointerException at construction,
 * and otherwise the name passes through the inherited validator's length limit before it is
 * stored.
 */
package com.crashlytics.android.answers;

/**
 * This class can be used to track arbitrary events.
 */
public class CustomEvent extends BaseEvent<CustomEvent> {
    private final String eventName;

    public CustomEvent(String eventName) {
        if (eventName == null) {
            throw new NullPointerException("eventName must not be null");
        }

        this.eventName = validator.limitStringLength(eventName);
    }

    String getEventName() {
        return this.eventName;
    }

    @Override
    public String toString() {
        // Produces text such as {eventName:"x", customAttributes:...}, using the customAttributes
        // map's own toString.
        return "{eventName:\"" + eventName + "\", customAttributes:" + customAttributes + "}";
    }
}

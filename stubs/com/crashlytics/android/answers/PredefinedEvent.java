// Stand-in for the Answers PredefinedEvent (analytics, not served): an event of a fixed type whose
// own attributes sit beside the custom ones.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class PredefinedEvent<T extends PredefinedEvent> extends BaseEvent<T> {
    final Map<String, Object> predefinedAttributes = new LinkedHashMap<String, Object>();

    abstract String getPredefinedType();

    @Override
    public String toString() {
        return "{type:\"" + getPredefinedType() + "\", predefinedAttributes:" + predefinedAttributes
                + ", customAttributes:" + customAttributes + "}";
    }
}

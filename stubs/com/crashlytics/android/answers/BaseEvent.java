// Stand-in for the Answers BaseEvent (analytics, not served): an event's custom attributes, kept
// in insertion order.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseEvent<T extends BaseEvent> {
    final AnswersEventValidator validator = new AnswersEventValidator();
    /**
     * Unlimited attributes here; Answers keeps at most 20 per event.
     */
    final Map<String, Object> customAttributes = new LinkedHashMap<String, Object>();

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, String value) {
        customAttributes.put(validator.limitStringLength(key), validator.limitStringLength(value));
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, Number value) {
        customAttributes.put(validator.limitStringLength(key), value);
        return (T) this;
    }
}

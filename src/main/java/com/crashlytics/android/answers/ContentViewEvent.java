/*
 * Predefined "contentView" event whose setters store contentId, contentName and contentType in the
 * inherited predefinedAttributes map and return this so calls can be chained.
 */
package com.crashlytics.android.answers;

/**
 * A predefined Answers event for content views.
 */
public class ContentViewEvent extends PredefinedEvent<ContentViewEvent> {
    public ContentViewEvent putContentId(String contentId) {
        predefinedAttributes.put("contentId", contentId);
        return this;
    }

    public ContentViewEvent putContentName(String contentName) {
        predefinedAttributes.put("contentName", contentName);
        return this;
    }

    public ContentViewEvent putContentType(String contentType) {
        predefinedAttributes.put("contentType", contentType);
        return this;
    }

    @Override
    String getPredefinedType() {
        return "contentView";
    }
}

/*
 * Each public method wraps one user action in an Answers event and passes it to the matching
 * logEvent overload: a named CustomEvent with string attributes, or a ContentViewEvent for view.
 * Every string goes through text() first, so a null argument is sent as an empty value rather than
 * left out.
 */
package com.gartavio.core.helper;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;

/**
 * App analytics events, built as Answers events and handed to Answers.
 */
public class AnalyticsHelper {
    public static void login(String method) {
        logEvent(new CustomEvent("Login")
                .putCustomAttribute("method", text(method)));
    }

    public static void signUp(String method) {
        logEvent(new CustomEvent("Sign Up")
                .putCustomAttribute("method", text(method)));
    }

    public static void eventAgree(String eventId, String customerId) {
        logEvent(new CustomEvent("Event Agree")
                .putCustomAttribute("event_id", text(eventId))
                .putCustomAttribute("customer_id", text(customerId)));
    }

    /**
     * Like, Upload and Comment carry product_id and customer_id under the same attribute names, so
     * they can be joined across event types.
     */
    public static void like(String productId, String customerId) {
        logEvent(new CustomEvent("Like")
                .putCustomAttribute("product_id", text(productId))
                .putCustomAttribute("customer_id", text(customerId)));
    }

    /**
     * A video watched for playTime milliseconds.
     */
    public static void view(String vendorName, String taxClassId, String productId, long playTime) {
        // Uses the built-in content-view fields instead of custom attributes: vendor name as
        // content name, tax class id as content type and product id as content id; play_time is
        // sent as a number, not as text.
        logEvent(new ContentViewEvent()
                .putContentName(text(vendorName))
                .putContentType(text(taxClassId))
                .putContentId(text(productId))
                .putCustomAttribute("play_time", playTime));
    }

    public static void upload(String productId, String taxClassId, String customerId) {
        logEvent(new CustomEvent("Upload")
                .putCustomAttribute("product_id", text(productId))
                .putCustomAttribute("tax_class_id", text(taxClassId))
                .putCustomAttribute("customer_id", text(customerId)));
    }

    public static void share(String method, String tag, String taxClassId, String productId) {
        logEvent(new CustomEvent("Share")
                .putCustomAttribute("method", text(method))
                .putCustomAttribute("tag", text(tag))
                .putCustomAttribute("tax_class_id", text(taxClassId))
                .putCustomAttribute("product_id", text(productId)));
    }

    public static void search(String query) {
        logEvent(new CustomEvent("Search")
                .putCustomAttribute("query", text(query)));
    }

    public static void comment(String productId, String customerId, String comment) {
        logEvent(new CustomEvent("Comment")
                .putCustomAttribute("product_id", text(productId))
                .putCustomAttribute("customer_id", text(customerId))
                .putCustomAttribute("comment", text(comment)));
    }

    public static void diamondPurchase(String diamondId) {
        logEvent(new CustomEvent("Diamond Purchase")
                .putCustomAttribute("diamond_id", text(diamondId)));
    }

    /**
     * Show and click events carry the same three attributes, so a click can be matched to its show
     * by product id, site link and link text.
     */
    public static void benineCardShow(String productId, String siteLink, String linkText) {
        logEvent(new CustomEvent("Benine Card Show")
                .putCustomAttribute("product_id", text(productId))
                .putCustomAttribute("site_link", text(siteLink))
                .putCustomAttribute("link_text", text(linkText)));
    }

    public static void benineCardClick(String productId, String siteLink, String linkText) {
        logEvent(new CustomEvent("Benine Card Click")
                .putCustomAttribute("product_id", text(productId))
                .putCustomAttribute("site_link", text(siteLink))
                .putCustomAttribute("link_text", text(linkText)));
    }

    /**
     * The overloads are picked by the event's static type: custom events go to logCustom, content
     * views to logContentView.
     */
    private static void logEvent(CustomEvent event) {
        Answers.getInstance().logCustom(event);
    }

    private static void logEvent(ContentViewEvent event) {
        Answers.getInstance().logContentView(event);
    }

    /**
     * Only null is replaced; empty and blank strings pass through unchanged.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}

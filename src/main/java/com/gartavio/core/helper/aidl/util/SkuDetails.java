/*
 * Parses one product JSON string into its sku and formatted price; malformed JSON throws
 * JSONException, while a missing key yields an empty string through optString.
 */
package com.gartavio.core.helper.aidl.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as Play lists it (one entry of getSkuDetails' DETAILS_LIST).
 */
public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        sku = object.optString("productId");
        price = object.optString("price");
    }

    public String getSku() {
        return sku;
    }

    /** The formatted price with its currency, e.g. "$0.99". */
    public String getPrice() {
        return price;
    }
}

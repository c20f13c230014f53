/*
 * Parses one purchase JSON string into its order id, product id and token; malformed JSON makes
 * the constructor throw JSONException.
 */
package com.gartavio.core.helper.aidl.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Play returns it (INAPP_PURCHASE_DATA).
 */
public class Purchase {
    private final String orderId;
    private final String sku;
    private final String token;

    public Purchase(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        orderId = object.optString("orderId");
        sku = object.optString("productId");
        // Reads purchaseToken, falling back to token when that key is absent.
        token = object.optString("purchaseToken", object.optString("token"));
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}

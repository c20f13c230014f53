/*
 * Collects product details by sku as they are added from within the package, for lookup by
 * callers.
 */
package com.gartavio.core.helper.aidl.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The products found by IabHelper.queryInventoryAsync, by sku.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    void addSkuDetails(SkuDetails details) {
        // A second entry with the same sku replaces the first.
        skuDetails.put(details.getSku(), details);
    }

    /** Null for a sku Play did not list. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}

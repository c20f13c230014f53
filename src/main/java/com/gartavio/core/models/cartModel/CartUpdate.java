/*
 * Gson request body for cart quantity updates, mapping string keys to new quantity strings. The
 * map is created on the first add.
 */
package com.gartavio.core.models.cartModel;

import com.google.gson.annotations.Expose;

import java.util.HashMap;

public class CartUpdate {
    @Expose
    public HashMap<String, String> quantity;

    public void add(String key, String value){
        if(quantity == null) quantity = new HashMap<>();
        // When a key is added twice, the later value replaces the earlier one.
        quantity.put(key, value);
    }
}

/*
 * Gson request body for one cart line change: product id and quantity travel as strings, and add
 * builds the option map on first use.
 */
package com.gartavio.core.models.cartModel;

import com.google.gson.annotations.Expose;

import java.util.HashMap;

public class CartChange {
    @Expose
    public String product_id;
    @Expose
    public String quantity;
    @Expose
    public HashMap<String, Object> option;

    public void add(String key, Object value){
        // The map starts null and is only created on the first add, so a change with no options
        // keeps option null.
        if(option == null) option = new HashMap<>();
        option.put(key, value);
    }
}

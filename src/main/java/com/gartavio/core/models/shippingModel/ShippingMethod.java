/*
 * Gson request body naming a chosen shipping method and a comment.
 */
package com.gartavio.core.models.shippingModel;

import com.google.gson.annotations.Expose;

public class ShippingMethod {

    @Expose
    public String shipping_method;

    @Expose
    public String comment;
}

package com.gartavio.core.models.shippingModel;

import com.google.gson.a.a_2;

/**
 * Pairs the chosen shipping method string with a free-text comment.
 */
public class ShippingMethod {

    @a_2
    public String shipping_method;

    @a_2
    public String comment;
}

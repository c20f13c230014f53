/*
 * Gson request body for cancelling an order, identified by order id and payment method.
 */
package com.gartavio.core.models.orderModel;

import com.google.gson.annotations.Expose;

public class OrderCancel {

    @Expose
    public String order_id;
    @Expose
    public String payment_method;
}

/*
 * Gson request body for submitting a payment method with a comment.
 */
package com.gartavio.core.models.paymentModel;

import com.google.gson.annotations.Expose;

public class PaymentMethod {

    @Expose
    public String comment;
    @Expose
    public String payment_method;
    @Expose
    public String agree = "1";
}

/*
 * Gson model of a response carrying a single PayPal email string.
 */
package com.gartavio.core.models.paymentModel;

import com.google.gson.annotations.Expose;

public class PaypalAccountResponse {

    @Expose
    public String paypal_email;
}

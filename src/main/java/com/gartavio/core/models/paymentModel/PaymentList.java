/*
 * Gson model of the payment step. It holds a warning, the selected code, a comment and an agree
 * flag, plus the available methods.
 */
package com.gartavio.core.models.paymentModel;

import com.google.gson.annotations.Expose;

import java.util.HashMap;

public class PaymentList {

    @Expose
    public String error_warning;
    @Expose
    public String code;
    @Expose
    public String comment;
    @Expose
    public String agree;

    @Expose
    public HashMap<String, Payment> payment_methods;

    public class Payment {

        @Expose
        public String code;
        @Expose
        public String title;
        @Expose
        public String sort_order;
    }
}

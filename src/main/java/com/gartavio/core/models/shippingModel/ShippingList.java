/*
 * Maps a shipping response in which each shipping_methods key holds a Shipping group. Each group's
 * quote map holds priced Quote entries, and an error_warning text comes alongside.
 */
package com.gartavio.core.models.shippingModel;

import com.google.gson.annotations.Expose;

import java.util.HashMap;

public class ShippingList {

    @Expose
    public HashMap<String, Shipping> shipping_methods;

    @Expose
    public String error_warning;

    public class Shipping {
        @Expose
        public String title;

        @Expose
        public String sort_order;

        @Expose
        public HashMap<String, Quote> quote;

        @Expose
        public boolean error;
    }

    /**
     * Quote is an inner, non-static class, so it can only be created through an enclosing
     * ShippingList; this method gives callers that route.
     */
    public Quote newQuote() {
        return new Quote();
    }

    public class Quote {

        @Expose
        public String code;

        @Expose
        public String tax_class_id;

        @Expose
        public String title;

        @Expose
        public double cost;

        @Expose
        public String text;

        @Expose
        public String error;
    }
}

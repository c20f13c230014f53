package com.gartavio.core.models.shippingModel;

import com.google.gson.a.a_2;

import java.util.HashMap;

public class ShippingList {

    @a_2
    public HashMap<String, Shipping> shipping_methods;

    @a_2
    public String error_warning;

    public class Shipping {
        @a_2
        public String title;

        @a_2
        public String sort_order;

        @a_2
        public HashMap<String, Quote> quote;

        @a_2
        public boolean error;
    }

    /**
     * Quote is an inner class, so it needs an enclosing ShippingList; this creates one tied to
     * this list.
     */
    public Quote newQuote() {
        return new Quote();
    }

    public class Quote {

        @a_2
        public String code;

        @a_2
        public String tax_class_id;

        @a_2
        public String title;

        @a_2
        public double cost;

        @a_2
        public String text;

        @a_2
        public String error;
    }
}

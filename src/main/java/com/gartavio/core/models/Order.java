package com.gartavio.core.models;

import com.google.gson.a.a_2;

import java.util.ArrayList;

/**
 * Every amount except Total.cost is a String, so callers must parse before doing arithmetic.
 */
public class Order {
    @a_2
    public String affiliate_id;
    /**
     * Declared Object, so callers must check the runtime type before casting.
     */
    @a_2
    public Object vouchers;
    @a_2
    public String currency_value;
    @a_2
    public String customer_id;
    @a_2
    public String store_id;
    @a_2
    public String total;
    @a_2
    public String firstname;
    @a_2
    public String payment_address_format;
    @a_2
    public String column_quantity;
    @a_2
    public String shipping_city;
    @a_2
    public String language_id;
    @a_2
    public String ip;
    @a_2
    public String payment_method;
    @a_2
    public String column_total;
    @a_2
    public String email;
    @a_2
    public String store_name;
    @a_2
    public String commission;
    @a_2
    public String payment_city;
    @a_2
    public String fax;
    @a_2
    public String invoice_prefix;
    @a_2
    public String customer_group_id;
    @a_2
    public String shipping_address_format;
    @a_2
    public String payment_address_1;
    @a_2
    public String shipping_postcode;
    @a_2
    public String pay;
    @a_2
    public String shipping_zone_id;
    @a_2
    public String shipping_country;
    @a_2
    public String payment_zone;
    @a_2
    public String column_model;
    @a_2
    public String column_name;
    @a_2
    public ArrayList<Total> totals;
    @a_2
    public String lastname;
    @a_2
    public String payment_tax_id;
    @a_2
    public String payment_country_id;
    @a_2
    public String telephone;
    @a_2
    public String payment_zone_id;
    @a_2
    public String store_url;
    @a_2
    public String order_id;
    @a_2
    public String comment;
    @a_2
    public String shipping_code;
    @a_2
    public String shipping_zone;
    @a_2
    public String shipping_lastname;
    @a_2
    public String payment_company_id;
    @a_2
    public String payment_lastname;
    @a_2
    public String currency_code;
    @a_2
    public String payment_address_2;
    @a_2
    public String payment_firstname;
    @a_2
    public String currency_id;
    @a_2
    public String payment_code;
    @a_2
    public String payment_country;
    @a_2
    public String shipping_firstname;
    @a_2
    public String payment_method_order_status_id;
    @a_2
    public String shipping_address_1;
    @a_2
    public String column_price;
    @a_2
    public String shipping_method;
    @a_2
    public String forwarded_ip;
    @a_2
    public String shipping_company;
    @a_2
    public String shipping_address_2;
    @a_2
    public String shipping_country_id;
    @a_2
    public String accept_language;
    @a_2
    public String payment_company;
    @a_2
    public String payment;
    @a_2
    public String payment_postcode;
    @a_2
    public ArrayList<Product> products;


    /**
     * This is a non-static inner class, so each Total needs an enclosing Order, as in order.new
     * Total().
     */
    public class Total {
        @a_2
        public String code;
        @a_2
        public String title;
        @a_2
        public String text;
        /**
         * Text, so ordering totals by it is lexical: "10" sorts before "2".
         */
        @a_2
        public String sort_order;
        /**
         * This is the only numeric amount in the model; text holds the same value already
         * formatted.
         */
        @a_2
        public double cost;

    }
}

/*
 * Gson-mapped order record holding customer, payment and shipping details, store and currency
 * data, line products and a list of totals. Every exposed top-level field except vouchers, totals
 * and products is a String, so values such as total, currency_value and the ids arrive as text and
 * callers must parse them before doing arithmetic. Totals nest as Total entries, whose only
 * numeric field is cost.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class Order {
    @Expose
    public String affiliate_id;
    /**
     * Typed as Object, so Gson fills it with whatever shape the JSON holds: a map for an object, a
     * list for an array, a Double for a number, or a String.
     */
    @Expose
    public Object vouchers;
    @Expose
    public String currency_value;
    @Expose
    public String customer_id;
    @Expose
    public String store_id;
    /**
     * Kept as text; Gson's String adapter also accepts a JSON number here and stores its digits as
     * a String.
     */
    @Expose
    public String total;
    @Expose
    public String firstname;
    @Expose
    public String payment_address_format;
    @Expose
    public String column_quantity;
    @Expose
    public String shipping_city;
    @Expose
    public String language_id;
    @Expose
    public String ip;
    @Expose
    public String payment_method;
    @Expose
    public String column_total;
    @Expose
    public String email;
    @Expose
    public String store_name;
    @Expose
    public String commission;
    @Expose
    public String payment_city;
    @Expose
    public String fax;
    @Expose
    public String invoice_prefix;
    @Expose
    public String customer_group_id;
    @Expose
    public String shipping_address_format;
    @Expose
    public String payment_address_1;
    @Expose
    public String shipping_postcode;
    @Expose
    public String pay;
    @Expose
    public String shipping_zone_id;
    @Expose
    public String shipping_country;
    @Expose
    public String payment_zone;
    @Expose
    public String column_model;
    @Expose
    public String column_name;
    @Expose
    public ArrayList<Total> totals;
    @Expose
    public String lastname;
    @Expose
    public String payment_tax_id;
    @Expose
    public String payment_country_id;
    @Expose
    public String telephone;
    @Expose
    public String payment_zone_id;
    @Expose
    public String store_url;
    @Expose
    public String order_id;
    @Expose
    public String comment;
    @Expose
    public String shipping_code;
    @Expose
    public String shipping_zone;
    @Expose
    public String shipping_lastname;
    @Expose
    public String payment_company_id;
    @Expose
    public String payment_lastname;
    @Expose
    public String currency_code;
    @Expose
    public String payment_address_2;
    @Expose
    public String payment_firstname;
    @Expose
    public String currency_id;
    @Expose
    public String payment_code;
    @Expose
    public String payment_country;
    @Expose
    public String shipping_firstname;
    @Expose
    public String payment_method_order_status_id;
    @Expose
    public String shipping_address_1;
    @Expose
    public String column_price;
    @Expose
    public String shipping_method;
    @Expose
    public String forwarded_ip;
    @Expose
    public String shipping_company;
    @Expose
    public String shipping_address_2;
    @Expose
    public String shipping_country_id;
    @Expose
    public String accept_language;
    @Expose
    public String payment_company;
    @Expose
    public String payment;
    @Expose
    public String payment_postcode;
    /**
     * Line items of the order, using the shared Product model.
     */
    @Expose
    public ArrayList<Product> products;


    /**
     * Non-static inner class, so each instance is tied to an enclosing Order; sort_order stays a
     * string while cost is a double.
     */
    public class Total {
        @Expose
        public String code;
        @Expose
        public String title;
        @Expose
        public String text;
        @Expose
        public String sort_order;
        @Expose
        public double cost;

    }
}

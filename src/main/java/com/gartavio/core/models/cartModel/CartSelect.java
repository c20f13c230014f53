/*
 * Gson model of the cart page. It holds checkout inputs (country, zone, postcode, coupon, voucher,
 * reward), flags and currency formatting strings, plus lists of cart lines and totals. Product and
 * Total are inner classes, so each instance belongs to an enclosing CartSelect. Product.Option
 * turns HTML-encoded names into plain text when they are first read.
 */
package com.gartavio.core.models.cartModel;

import android.text.Html;

import com.gartavio.core.helper.StringUtils;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class CartSelect {

    @Expose
    public String error_warning;
    @Expose
    public String country_id;
    @Expose
    public String zone_id;
    @Expose
    public String postcode;
    @Expose
    public String coupon;
    @Expose
    public String voucher;
    @Expose
    public String reward;
    @Expose
    public boolean shipping_status;
    @Expose
    public String shipping_method;
    @Expose
    public boolean reward_status;
    @Expose
    public String weight;
    @Expose
    public String coupon_status;
    @Expose
    public String voucher_status;
    @Expose
    public String decimalplace;
    @Expose
    public String symbolright;
    @Expose
    public String symbolleft;
    @Expose
    public String next;
    @Expose
    public String attention;
    @Expose
    public List<Product> products;
    @Expose
    public List<Total> totals;
    /**
     * Refers to the separate core Product model rather than the inner CartSelect.Product used by
     * products.
     */
    @Expose
    public List<com.gartavio.core.models.Product> org_products;

    /**
     * Builds an inner Product tied to this cart with quantity set to 0 explicitly; every other
     * field stays null or false until the caller fills it.
     */
    public Product newProduct(){
        Product p = new Product();
        p.quantity = 0;
        return p;
    }

    /**
     * One cart line. quantity is an int here, while price and total stay as server-formatted
     * strings.
     */
    public class Product {

        @Expose
        public String key;
        @Expose
        public String product_id;
        @Expose
        public String name;
        @Expose
        public String model;
        @Expose
        public String thumb;
        @Expose
        public String reward;
        @Expose
        public boolean stock;
        @Expose
        public String price;
        @Expose
        public String total;
        @Expose
        public String href;
        @Expose
        public String remove;
        @Expose
        public ArrayList<Option> option;
        @Expose
        public int quantity;

        public String product_unit;

        /**
         * A selected option on a cart line. name and product_option_value_name are private and are
         * read through the getters, which return plain text.
         */
        public class Option {

            @Expose
            public String product_option_id;
            @Expose
            public String product_option_value_id;
            @Expose
            private String name;
            @Expose
            public String value;

            // Cached plain-text versions of the HTML fields
            private String _name;
            /**
             * The cache counts as empty while it is null or whitespace, so a blank conversion
             * result is recomputed on every call.
             */
            private String _product_option_value_name;

            @Expose
            private String product_option_value_name;

            public String getName(){
                // Html.fromHtml decodes tags and entities, so a raw name of "Size &amp; Color" is
                // cached and returned as "Size & Color".
                if(StringUtils.IsNullOrWhiteSpace(_name)) _name = Html.fromHtml(name).toString();
                return _name;
            }

            public String getOptionName(){
                // This works the same way as getName but for the option value's name, with its own
                // cache field.
                if(StringUtils.IsNullOrWhiteSpace(_product_option_value_name)) _product_option_value_name = Html.fromHtml(product_option_value_name).toString();
                return _product_option_value_name;
            }

        }
        /**
         * Not exposed, and false by default. Only code that sets it changes it.
         */
        public boolean isProduct = false;

    }

    /**
     * One cart total row. value is a double for arithmetic, and text is the display string.
     */
    public class Total {
        @Expose
        public String code;
        @Expose
        public String title;
        @Expose
        public String text;
        @Expose
        public double value;
        @Expose
        public String sort_order;

    }
}

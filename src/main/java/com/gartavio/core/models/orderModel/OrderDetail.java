/*
 * Gson model of one order's full detail: header fields, product lines, totals and status history.
 * The inner classes Product, Total and history describe the list elements.
 */
package com.gartavio.core.models.orderModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderDetail {

    @Expose
    public String order_id;
    @Expose
    public String invoice_no;
    @Expose
    public String date_added;
    @Expose
    public String payment_method;
    @Expose
    public String payment_address;
    @Expose
    public String shipping_method;
    @Expose
    public String shipping_address;
    @Expose
    public String comment;
    /**
     * Typed as Object, so Gson fills it with whatever generic structure the JSON holds.
     */
    @Expose
    public Object vouchers;
    @Expose
    public List<Product> products;
    @Expose
    public List<Total> totals;
    @Expose
    public String order_status_id;
    @Expose
    public List<history> histories;

    public class Product {

        @Expose
        @SerializedName("return")
        public String return_value;
        @Expose
        public String name;
        @Expose
        public String model;
        /**
         * This is Object, unlike CartSelect's typed option list, so callers must inspect the
         * runtime type themselves.
         */
        @Expose
        public Object option;
        @Expose
        public String quantity;
        @Expose
        public String price;
        @Expose
        public String total;
        @Expose
        public String product_id;
        @Expose
        public String vendor_id;
        @Expose
        public String return_id;
        @Expose
        public String return_status_id;
        @Expose
        public String return_status_text;
        /**
         * This is the only boolean on a product line, whereas the return id and return status
         * fields are strings.
         */
        @Expose
        public boolean is_return;
    }

    /**
     * Here value is a String, while CartSelect.Total holds a double, so it must be parsed before
     * any arithmetic.
     */
    public class Total {

        @Expose
        public String order_total_id;
        @Expose
        public String order_id;
        @Expose
        public String code;
        @Expose
        public String title;
        @Expose
        public String text;
        @Expose
        public String value;
        @Expose
        public String sort_order;
    }

    /**
     * One status change in the order's history, with status_id kept alongside the status text.
     */
    public class history {

        @Expose
        public String date_added;
        @Expose
        public String status;
        @Expose
        public String comment;
        @Expose
        public String status_id;
    }
}

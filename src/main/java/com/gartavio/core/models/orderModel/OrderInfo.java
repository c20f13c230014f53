/*
 * Gson model of an order list. Each OrderItem is a summary row with id, status, date, total and
 * product information.
 */
package com.gartavio.core.models.orderModel;

import com.google.gson.annotations.Expose;

import java.util.List;

public class OrderInfo {

    @Expose
    public List<OrderItem> orders;

    public class OrderItem {

        @Expose
        public String order_id;
        @Expose
        public String name;
        @Expose
        public String status;
        @Expose
        public String date_added;
        @Expose
        public String total;
        /**
         * This is held as an int, while every other field here is a string.
         */
        @Expose
        public int products;
        @Expose
        public String status_id;
        @Expose
        public String product_name;
    }
}

/*
 * Holds a wish list response from Gson in two forms: the nested Product type with raw and
 * formatted prices, and the shared product model. Each nested product can compute its own discount
 * percentage from the price and special fields.
 */
package com.gartavio.core.models.wishListModel;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * products holds the nested Product type below, while org_products holds the shared
 * com.gartavio.core.models.Product.
 */
public class WishList {
    @Expose
    public List<Product> products;

    @Expose
    public List<com.gartavio.core.models.Product> org_products;

    public class Product {
        @Expose
        public String product_id;
        @Expose
        public String name;
        @Expose
        public String model;
        @Expose
        public String stock;
        @Expose
        public String price;
        @Expose
        public String special;
        @Expose
        public String thumb;
        @Expose
        public String price_formated;
        @Expose
        public String special_formated;
        @Expose
        public String maximum;
        @Expose
        public String quantity;

        public boolean isCart = false;
        public boolean showAddCart = false;

        /**
         * Computes (1 - special/price) * 100 and rounds it. For price "80" and special "60", that
         * is (1 - 0.75) * 100 = 25, giving "25%". A special above the price gives a negative rate,
         * such as "-20%" for 50 and 60. A null or unparsable string throws from parseFloat and
         * leaves the rate as "".
         */
        public String getDiscountRate() {
            String currentRate = "";
            try {
                float _price = Float.parseFloat(price);
                float _special = Float.parseFloat(special);
                float discount = (1 - (_special / _price)) * 100;
                currentRate = String.valueOf(Math.round(discount)) + "%";
            } catch (Exception e) {
                // unparsable prices yield an empty rate
            }
            return currentRate;
        }
    }
}

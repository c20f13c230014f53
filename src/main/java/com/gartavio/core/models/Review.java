/*
 * Holds one product review as Gson-mapped string fields, rating and dates included, with Lombok
 * generating accessors, equals, hashCode and toString.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

import java.util.List;

import lombok.Data;

@Data
public class Review {

    @Expose
    String review_id;

    @Expose
    String product_id;

    @Expose
    String customer_id;

    @Expose
    String author;

    @Expose
    String text;

    @Expose
    String rating;

    @Expose
    String review_type;

    @Expose
    String video_type;

    @Expose
    String status;

    @Expose
    String date_added;

    @Expose
    String date_modified;

    @Expose
    String time;

    @Expose
    String name;

    @Expose
    public List<CustomerTag> customers;

    /**
     * Lombok's generated equals calls this, so only Review instances can compare equal.
     */
    public boolean canEqual(Object other) {
        return other instanceof Review;
    }
}

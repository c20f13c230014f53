/*
 * Carries a product's read, like, view, review and bean counters plus live and inbox values;
 * Lombok @Data generates its accessors.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

import lombok.Data;

@Data
public class ProductInfo {
    @Expose
    boolean isRead;

    @Expose
    String viewed;

    @Expose
    String liked;

    @Expose
    String review_count;

    @Expose
    boolean isLive = false;

    @Expose
    int myInbox;

    @Expose
    int inbox;

    @Expose
    public String bean_cnt_unit;

    @Expose
    public int bean_cnt;
}

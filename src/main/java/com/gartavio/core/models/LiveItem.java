/*
 * Gson model of a gift, with fields marked by @Expose and Lombok's @Data adding accessors, equals,
 * hashCode and toString. The price stays the raw string.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

import lombok.Data;

/**
 * A gift that can be sent during a live or on a video; price is its cost in diamonds.
 */
@Data
public class LiveItem {

    @Expose
    String product_id;

    @Expose
    String name;

    @Expose
    String image;

    @Expose
    String gif_image;

    @Expose
    String price;
}

/*
 * Gson model with Lombok @Data accessors; count arrives as its own number and is not derived from
 * the list.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

import java.util.List;

import lombok.Data;

/**
 * One page of a product's reviews (comments).
 */
@Data
public class ReviewGroup {

    @Expose
    int count;

    @Expose
    List<Review> list;
}

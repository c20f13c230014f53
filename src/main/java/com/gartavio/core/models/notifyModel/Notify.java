/*
 * Gson model of one notification, with Lombok @Data accessors. Ids and flags arrive as strings, so
 * read_check is compared as text rather than as a boolean. The nested product, filter (a HashTag)
 * and music (a Download) objects are parsed along with the flat fields.
 */
package com.gartavio.core.models.notifyModel;

import com.gartavio.core.models.Download;
import com.gartavio.core.models.HashTag;
import com.gartavio.core.models.Product;
import com.google.gson.annotations.Expose;

import lombok.Data;

/**
 * One inbox entry; type tells what it points at, read_check is "1" once read.
 */
@Data
public class Notify {

    @Expose
    String id;

    @Expose
    String type;

    @Expose
    String gift_id;

    @Expose
    String customer_id;

    @Expose
    String firstname;

    @Expose
    String message;

    @Expose
    String page_id;

    @Expose
    String read_check;

    @Expose
    String date;

    @Expose
    Product product;

    @Expose
    HashTag filter;

    @Expose
    Download music;
}

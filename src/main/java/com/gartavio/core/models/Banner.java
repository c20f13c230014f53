/*
 * Gson data holder for a banner; @Expose fields map to JSON keys of the same name, and filter,
 * music and product are read as nested models.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

public class Banner {
    @Expose
    public String banner_id;
    @Expose
    public String sort_order;
    @Expose
    public String title;
    @Expose
    public String type;
    @Expose
    public String image;
    @Expose
    public String link;
    @Expose
    public HashTag filter;
    @Expose
    public Download music;
    @Expose
    public Product product;

    public Banner(){

    }
}

/*
 * Plain Gson-mapped manufacturer record whose exposed fields are all strings.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class Manufacturer {
    @Expose
    public String manufacturer_id;
    @Expose
    public String sort_order;
    @Expose
    public String name;
    @Expose
    public String image;
    public ArrayList<AbsListItem> products;

}

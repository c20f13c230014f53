/*
 * Gson-mapped list entry whose accessors, equals, hashCode and toString Lombok generates from its
 * exposed fields.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

import lombok.Data;

@Data
public class MainList {
    @Expose
    int index;
    @Expose
    String title;
    @Expose
    String title_id;
    @Expose
    String code;
    @Expose
    String main_type;
    @Expose
    String item_type;
    /**
     * Lombok names this boolean's accessors isFilter() and setFilter().
     */
    @Expose
    boolean isFilter = false;
    @Expose
    Search search;
}

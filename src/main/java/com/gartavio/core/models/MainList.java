package com.gartavio.core.models;

import com.google.gson.a.a_2;

import lombok.Data;

@Data
public class MainList {
    @a_2
    int index;
    @a_2
    String title;
    @a_2
    String title_id;
    @a_2
    String code;
    @a_2
    String main_type;
    @a_2
    String item_type;
    /**
     * Starts false; Lombok names the accessors isFilter() and setFilter().
     */
    @a_2
    boolean isFilter = false;
    @a_2
    Search search;
}

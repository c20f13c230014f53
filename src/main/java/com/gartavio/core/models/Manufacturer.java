package com.gartavio.core.models;

import com.google.gson.a.a_2;

import java.util.ArrayList;

public class Manufacturer {
    @a_2
    public String manufacturer_id;
    /**
     * Held as text, so sorting on it is lexical: "10" comes before "9".
     */
    @a_2
    public String sort_order;
    @a_2
    public String name;
    @a_2
    public String image;
    public ArrayList<AbsListItem> products;

}

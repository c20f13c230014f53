/*
 * Gson model of a story post, carrying text and media details as strings plus category, filter and
 * customer-tag lists.
 */
package com.gartavio.core.models.storyModel;

import com.gartavio.core.models.CustomerTag;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Story {

    @Expose
    public String video_chat;

    @Expose
    public String name;

    @Expose
    public String tag;

    @Expose
    public String site_link;

    @Expose
    public String video_orientation;

    @Expose
    public String video_type;

    @Expose
    public String location;

    @Expose
    public String video_url;

    @Expose
    public String download_id;

    @Expose
    public String product_unit;

    @Expose
    public String image;

    @Expose
    public String description;

    @Expose
    public String taxClassId;

    /**
     * The three lists start empty rather than null. A freshly built Story, or one parsed from JSON
     * that omits them, can therefore be iterated without a null check.
     */
    @Expose
    public List<String> categories = new ArrayList<String>();

    @Expose
    public List<String> filters = new ArrayList<String>();

    @Expose
    public List<CustomerTag> customers = new ArrayList<CustomerTag>();

}

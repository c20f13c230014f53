package com.gartavio.core.models.storyModel;

import com.gartavio.core.models.CustomerTag;
import com.google.gson.a.a_2;

import java.util.ArrayList;
import java.util.List;

public class Story {

    @a_2
    public String video_chat;

    @a_2
    public String name;

    @a_2
    public String tag;

    @a_2
    public String site_link;

    @a_2
    public String video_orientation;

    @a_2
    public String video_type;

    @a_2
    public String location;

    @a_2
    public String video_url;

    @a_2
    public String download_id;

    @a_2
    public String product_unit;

    @a_2
    public String image;

    @a_2
    public String description;

    @a_2
    public String taxClassId;

    /**
     * These lists start empty rather than null, so they can be iterated or added to at once; a
     * later assignment can still replace them.
     */
    @a_2
    public List<String> categories = new ArrayList<String>();

    @a_2
    public List<String> filters = new ArrayList<String>();

    @a_2
    public List<CustomerTag> customers = new ArrayList<CustomerTag>();

}

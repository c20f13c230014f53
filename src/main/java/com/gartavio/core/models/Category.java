/*
 * Category entry that Gson can fill from JSON and that code can also build directly. The
 * categories list holds child categories, so entries form a tree. The boolean flags mark main,
 * single, category and line entries.
 */
package com.gartavio.core.models;

import com.gartavio.core.enums.ActivityType;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Category
{
    @Expose
    public String id;
    @Expose
    public String category_id;
    @Expose
    public String parent_id;
    @Expose
    public int liveCnt;

    @Expose
    public String image;

    /**
     * Gson keeps these initializers when the JSON omits a key, because the class has a no-arg
     * constructor to create instances with.
     */
    @Expose
    public boolean main = false;
    @Expose
    public boolean isSingle = false;
    @Expose
    public boolean isCategory = false;
    @Expose
    public boolean isLine = false;
    @Expose
    public List<Category> categories = new ArrayList<>();

    public int text_color = 0;
    public boolean isSelect = false;


    @Expose
    public String name;
    @Expose
    public ActivityType activityType;
    @Expose
    public int resourceId;

    public Category(){

    }

    /**
     * Sets only name and activityType; the flags stay false and categories starts as an empty
     * list.
     */
    public Category(String title, ActivityType activityType) {
        this.name = title;
        this.activityType = activityType;
    }

    private Category(String title, boolean isSingle, ActivityType type, int resource,
                    boolean line,  boolean main, int text_color) {
        this.name = title;
        this.isSingle = isSingle;
        this.activityType = type;
        this.resourceId = resource;
        this.isLine = line;
        this.main = main;
        this.text_color = text_color;
    }
}

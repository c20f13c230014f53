/*
 * Holds the category list process-wide; setCategories appends to it after decoding HTML in names
 * and marking how each entry opens, so callers reset() before loading a fresh list.
 */
package com.gartavio.core.repository;

import android.text.Html;

import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.models.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryStore {

    private static List<Category> categories = new ArrayList<>();

    public static void reset() {
        if(categories == null) {
            categories = new ArrayList<>();
        }

        categories.clear();
    }

    /**
     * Returns names in the same order as getCategories().
     */
    public static List<String> getCategoriesOfString() {
        List<String> lstString = new ArrayList<>();

        for (Category category : categories) {
            lstString.add(category.name);
        }

        return lstString;
    }

    public static List<Category> getCategories() {
        return categories;
    }

    public static void setCategories(List<Category> categories2) {

        // A null input adds nothing.
        if(categories2 == null) {
            categories2 = new ArrayList<>();
        }

        // A top-level category with no children is itself a product list; one with children keeps
        // its own flags and only its children are set to open product lists.
        for (Category item : categories2) {
            // Html.fromHtml turns entities such as &amp; into plain characters.
            item.name = Html.fromHtml(item.name).toString();

            if (item.categories == null) {
                item.isCategory = true;
                item.activityType = ActivityType.Prod_List;
                continue;
            }

            if(item.categories.size() == 0){
                item.isCategory = true;
                item.activityType = ActivityType.Prod_List;
                continue;
            }

            for (Category core_category : item.categories) {
                core_category.name = Html.fromHtml(core_category.name).toString();
                core_category.activityType = ActivityType.Prod_List;
            }

        }

        CategoryStore.categories.addAll(categories2);
    }

    public static int getCategorySize() {
        return categories.size();
    }
}

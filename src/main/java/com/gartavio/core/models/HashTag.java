/*
 * Maps a hashtag filter from Gson, including its owner details and the products attached to it.
 * getName shows the filter id to admin logins, and copy makes a field-by-field duplicate.
 */
package com.gartavio.core.models;

import android.content.Context;

import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.models.usersModel.Login;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class HashTag {
    @Expose public String filter_id;
    @Expose public String name;
    @Expose public String description;
    @Expose public String count;
    @Expose public String vendor_id;
    @Expose public String customer_id;
    @Expose public String firstname;
    @Expose public String image;
    @Expose public String country_image;
    @Expose public boolean is_new;
    @Expose public ArrayList<Product> products;

    public String getName(Context context) {
        // When logged in as an admin, name "music" with filter_id "7" becomes "music :: 7".
        // Otherwise the bare name is returned.
        if(ConfigHelper.isLogin()) {
            Login login = ConfigHelper.getLogin(context);
            if(login.admin) {
                return this.name + " :: " + this.filter_id;
            }
        }
        return this.name;
    }

    public HashTag copy() {
        HashTag hashTag = new HashTag();

        hashTag.filter_id = this.filter_id;
        hashTag.name = this.name;
        hashTag.description = this.description;
        hashTag.count = this.count;
        hashTag.vendor_id = this.vendor_id;
        hashTag.customer_id = this.customer_id;
        hashTag.firstname = this.firstname;
        hashTag.image = this.image;
        hashTag.country_image = this.country_image;
        hashTag.is_new = this.is_new;
        // The product list itself is shared, not duplicated, so adding or removing products
        // through either object changes both.
        hashTag.products = this.products;

        return hashTag;
    }
}

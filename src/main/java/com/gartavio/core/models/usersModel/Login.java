/*
 * Gson model of a signed-in customer: identity, contact, address, session and token strings, int
 * counters such as bean, diamond and level, and boolean flags. Fields are plain public values. The
 * one behaviour is add, which fills account_custom_field on demand.
 */
package com.gartavio.core.models.usersModel;

import com.google.gson.annotations.Expose;

import java.util.HashMap;

public class Login {

    @Expose
    public String customer_id;

    @Expose
    public String customer_group_id;

    @Expose
    public String firstname;

    @Expose
    public String fanCnt;

    @Expose
    public boolean isFollow;

    @Expose
    public boolean vendor_live;

    @Expose
    public String followCnt;

    @Expose
    public String vendor_follow_id;

    @Expose
    public String lastname;

    @Expose
    public String email;

    @Expose
    public String telephone;

    @Expose
    public String fax;

    @Expose
    public String session;

    @Expose
    public String newsletter;

    @Expose
    public String address_name;

    @Expose
    public String address_id;

    @Expose
    public String address_text;

    @Expose
    public String password;

    @Expose
    public String country_id;

    @Expose
    public String country_image;

    @Expose
    public String status;

    @Expose
    public String approved;

    @Expose
    public String token;

    @Expose
    public String providekey;

    @Expose
    public String providetype;

    /**
     * Stays null until add runs or parsed JSON sets it; values of any type are keyed by name.
     */
    @Expose
    public HashMap<String, Object> account_custom_field;

    @Expose
    public String vendor_id;

    /**
     * The int counters bean, diamond, object_bean and product_bean_cnt each sit beside a separate
     * string with _unit in its name. Nothing here keeps each pair in step.
     */
    @Expose
    public int bean;

    @Expose
    public String bean_unit;

    @Expose
    public int diamond;

    @Expose
    public String diamond_unit;

    @Expose
    public int level;

    @Expose
    public String level_color;

    @Expose
    public String image;

    @Expose
    public int sex;

    @Expose
    public String date_added;

    @Expose
    public String broadcast;

    @Expose
    public String birthday;

    @Expose
    public String p_code;

    @Expose
    public boolean seller_use;

    @Expose
    public boolean vendor_use;

    @Expose
    public String ip;

    @Expose
    public int object_bean;

    @Expose
    public String object_bean_unit;

    @Expose
    public int product_bean_cnt;

    @Expose
    public String product_bean_cnt_unit;

    @Expose
    public String store_id;

    @Expose
    public String iso_code_2;

    @Expose
    public String geo_zone_id;

    @Expose
    public boolean phone_verified;

    @Expose
    public boolean admin;

    /**
     * Creates the map on first use, so callers can add entries without a null check. Putting an
     * existing key replaces its value, and HashMap accepts null keys and values.
     */
    public void add(String key, Object value) {
        if(account_custom_field == null)
            account_custom_field = new HashMap<>();
        account_custom_field.put(key, value);
    }
}

package com.gartavio.core.models.usersModel;

import com.google.gson.a.a_2;

import java.util.HashMap;

/**
 * The int and boolean fields default to 0 and false, so an unset value looks the same as a real
 * zero or false; the String fields stay null instead.
 */
public class Login {

    @a_2
    public String customer_id;

    @a_2
    public String customer_group_id;

    @a_2
    public String firstname;

    @a_2
    public String fanCnt;

    @a_2
    public boolean isFollow;

    @a_2
    public boolean vendor_live;

    @a_2
    public String followCnt;

    @a_2
    public String vendor_follow_id;

    @a_2
    public String lastname;

    @a_2
    public String email;

    @a_2
    public String telephone;

    @a_2
    public String fax;

    @a_2
    public String session;

    @a_2
    public String newsletter;

    @a_2
    public String address_name;

    @a_2
    public String address_id;

    @a_2
    public String address_text;

    @a_2
    public String password;

    @a_2
    public String country_id;

    @a_2
    public String country_image;

    @a_2
    public String status;

    @a_2
    public String approved;

    @a_2
    public String token;

    @a_2
    public String providekey;

    @a_2
    public String providetype;

    @a_2
    public HashMap<String, Object> account_custom_field;

    @a_2
    public String vendor_id;

    @a_2
    public int bean;

    @a_2
    public String bean_unit;

    @a_2
    public int diamond;

    @a_2
    public String diamond_unit;

    @a_2
    public int level;

    @a_2
    public String level_color;

    @a_2
    public String image;

    @a_2
    public int sex;

    @a_2
    public String date_added;

    @a_2
    public String broadcast;

    @a_2
    public String birthday;

    @a_2
    public String p_code;

    @a_2
    public boolean seller_use;

    @a_2
    public boolean vendor_use;

    @a_2
    public String ip;

    @a_2
    public int object_bean;

    @a_2
    public String object_bean_unit;

    @a_2
    public int product_bean_cnt;

    @a_2
    public String product_bean_cnt_unit;

    @a_2
    public String store_id;

    @a_2
    public String iso_code_2;

    @a_2
    public String geo_zone_id;

    @a_2
    public boolean phone_verified;

    @a_2
    public boolean admin;

    /**
     * Creates the map on first use, so account_custom_field stays null until something is added; a
     * repeated key overwrites the earlier value.
     */
    public void add(String key, Object value) {
        if(account_custom_field == null)
            account_custom_field = new HashMap<>();
        account_custom_field.put(key, value);
    }
}

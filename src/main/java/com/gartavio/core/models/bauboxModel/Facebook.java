/*
 * Facebook profile data with its token; orgEmail starts empty rather than null, and it and
 * thumbnail carry no @Expose.
 */
package com.gartavio.core.models.bauboxModel;

import com.google.gson.annotations.Expose;

public class Facebook {
    public static final String CODE = "Facebook";

    @Expose public String name;
    @Expose public String email;
    @Expose public String id;
    @Expose public String first_name;
    @Expose public String last_name;
    public String orgEmail = "";

    @Expose public String token;
    public String thumbnail;

}

/*
 * Gson model of a country with its codes, address format and list of zones; Lombok generates
 * accessors for the country and for the nested Zone.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

import java.util.List;

import lombok.Data;

@Data
public class Country {
    @Expose
    String country_id;
    @Expose
    String name;
    @Expose
    String iso_code_2;
    @Expose
    String iso_code_3;
    @Expose
    String address_format;
    @Expose
    String postcode_required;
    @Expose
    String p_code;
    @Expose
    String mcc_code;
    @Expose
    String status;
    @Expose
    List<Zone>  zone;

    /**
     * Zone is an inner, non-static class, so Java code that creates a Zone directly needs an
     * enclosing Country instance.
     */
    @Data
    public class Zone {

        @Expose
        String zone_id;
        @Expose
        String country_id;
        @Expose
        String name;
        @Expose
        String code;
        @Expose
        String status;
    }
}

/*
 * JSON model of one postal address, with country and zone given both as names and as ids; isNew is
 * a local flag set by the constructors.
 */
package com.gartavio.core.models.addressModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Address {
    @Expose public String address_id;
    @Expose public String address_1;
    @Expose public String address_2;
    @Expose public String address_format;
    @Expose public String city;
    @Expose public String company;
    @Expose public String company_id;
    @Expose public String country;
    @Expose public String country_id;
    @Expose public String firstname;
    /**
     * The JSON key is default, a Java keyword, so the value lands in isDefault as a string.
     */
    @Expose @SerializedName("default") public String isDefault;
    @Expose public String iso_code_2;
    @Expose public String iso_code_3;
    @Expose public String lastname;
    @Expose public String postcode;
    @Expose public String tax_id;
    @Expose public String zone;
    @Expose public String zone_code;
    @Expose public String zone_id;
    public boolean isNew;

    /**
     * Gson uses a no-argument constructor when one exists, so addresses read from JSON get isNew
     * false.
     */
    public Address() {
        this.isNew =false;
    }

    public Address(boolean isNew) {
        this.isNew = isNew;
    }
}

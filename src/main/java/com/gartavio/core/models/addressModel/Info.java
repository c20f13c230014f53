/*
 * JSON model of an address book: the current address, country and zone ids, company and tax id
 * display flags, and addresses keyed by string.
 */
package com.gartavio.core.models.addressModel;

import com.google.gson.annotations.Expose;

import java.util.HashMap;

public class Info {
    @Expose public String address_id;
    @Expose public HashMap<String, Address> addresses;
    @Expose public String company_id_display;
    @Expose public String company_id_required;
    @Expose public String country_id;
    @Expose public String tax_id_display;
    @Expose public String tax_id_required;
    @Expose public String zone_id;
}

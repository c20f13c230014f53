/*
 * Gson registration request with preset values for name, telephone, address, country and zone. Any
 * of these a caller leaves unset is still written with its preset.
 */
package com.gartavio.core.models.usersModel;

import com.google.gson.annotations.Expose;

public class Register {

    @Expose
    public String firstname = "empty";

    @Expose
    public String lastname = "empty";

    @Expose
    public String telephone = "01000000000";

    @Expose
    public String fax;

    @Expose
    public String email;

    @Expose
    public String password;

    @Expose
    public String confirm;

    @Expose
    public String agree;

    @Expose
    public String company = "";

    @Expose
    public String company_id = "";

    @Expose
    public String tax_id;

    @Expose
    public String address_1 = "empty";

    @Expose
    public String address_2 = "";

    @Expose
    public String city = "empty";

    @Expose
    public String postcode = "";

    /**
     * Country and zone ids are numeric codes held as strings, preset to fixed values.
     */
    @Expose
    public String country_id = "113";

    @Expose
    public String zone_id = "1785";
}

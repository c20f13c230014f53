package com.gartavio.core.models.usersModel;

import com.google.gson.a.a_2;

/**
 * Several fields start with fixed defaults ("empty", "" and numeric strings) so they carry a value
 * even when the caller sets nothing; the rest start null.
 */
public class Register {

    @a_2
    public String firstname = "empty";

    @a_2
    public String lastname = "empty";

    @a_2
    public String telephone = "01000000000";

    @a_2
    public String fax;

    @a_2
    public String email;

    @a_2
    public String password;

    @a_2
    public String confirm;

    @a_2
    public String agree;

    @a_2
    public String company = "";

    @a_2
    public String company_id = "";

    @a_2
    public String tax_id;

    @a_2
    public String address_1 = "empty";

    @a_2
    public String address_2 = "";

    @a_2
    public String city = "empty";

    @a_2
    public String postcode = "";

    @a_2
    public String country_id = "113";

    @a_2
    public String zone_id = "1785";
}

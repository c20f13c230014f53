package com.gartavio.core.models.shippingModel;

import com.gartavio.core.models.addressModel.Address;
import com.google.gson.a.a_2;

import java.util.ArrayList;

public class ShippingAddress {

    /**
     * Starts as "existing", so an instance that is never changed still carries that value.
     */
    @a_2
    public String shipping_address = "existing";

    @a_2
    public String address_id;

    @a_2(serialize = false)
    public ArrayList<Address> addresses;
}

/*
 * Gson shipping-address choice, preset to "existing" and picked by address_id.
 */
package com.gartavio.core.models.shippingModel;

import com.gartavio.core.models.addressModel.Address;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class ShippingAddress {

    @Expose
    public String shipping_address = "existing";

    @Expose
    public String address_id;

    /**
     * Read from JSON but left out when writing.
     */
    @Expose(serialize = false)
    public ArrayList<Address> addresses;
}

/*
 * Gson model for choosing a payment address. The request sends the mode and the address id, and
 * the response also carries the list of addresses.
 */
package com.gartavio.core.models.paymentModel;

import com.gartavio.core.models.addressModel.Address;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class PaymentAddress {

    @Expose
    public String payment_address = "existing";
    @Expose
    public String address_id;

    /**
     * serialize = false means the list is read from responses but left out when this object is
     * written back as a request.
     */
    @Expose(serialize = false)
    public ArrayList<Address> addresses;
}

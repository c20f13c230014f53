/*
 * Gson request body for confirming an order, with payment and shipping choices, a comment, a
 * drop-off list and contact fields.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class Confirm {

    /**
     * Because of these preset string defaults, a new Confirm already holds values for
     * payment_address, shipping_address, confirm and agree, and callers fill only the remaining
     * fields.
     */
    @Expose
    public String payment_address = "existing";
    @Expose
    public String payment_method;
    @Expose
    public String address_id;


    @Expose
    public String shipping_address = "existing";
    @Expose
    public String shipping_method;

    @Expose
    public String confirm = "confirm";
    @Expose
    public String comment;
    @Expose
    public ArrayList<String> drop_off;
    @Expose
    public String p_code;
    @Expose
    public String telephone;

    @Expose
    public String agree = "1";

    public Confirm(){

    }
}

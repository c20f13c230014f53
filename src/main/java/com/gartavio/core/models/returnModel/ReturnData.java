/*
 * Holds one product return record as public String fields that Gson maps to and from JSON by field
 * name, with no logic or checks of its own; numbers and dates stay text, so callers parse them.
 */
package com.gartavio.core.models.returnModel;

import com.google.gson.annotations.Expose;

public class ReturnData {


    /**
     * return_id : 15
     * order_id : 271
     * product : Cellnet
     * model : 5
     * quantity : 1
     * opened : no
     * reason : a
     * action : a
     * status : .
     * date_ordered : 2018-10-06
     * date_added : 2018-10-06
     * date_modified : 2018-10-07
     */
    @Expose
    public String return_id;

    @Expose
    public String order_id;

    @Expose
    public String product;

    @Expose
    public String model;

    @Expose
    public String quantity;

    @Expose
    public String opened;

    @Expose
    public String reason;

    @Expose
    public String action;

    @Expose
    public String status;

    @Expose
    public String date_ordered;

    @Expose
    public String date_added;

    @Expose
    public String date_modified;

    /**
     * Unlike the fields above, the customer contact fields are missing from the sample block; any
     * key absent from the JSON leaves its field null.
     */
    @Expose
    public String firstname;

    @Expose
    public String lastname;

    @Expose
    public String email;

    @Expose
    public String telephone;

    /**
     * total is text like the rest, so it must be parsed before any arithmetic.
     */
    @Expose
    public String total;

    @Expose
    public String comment;

}

package com.gartavio.core.models.returnModel;

import com.google.gson.a.a_2;

/**
 * Holds more than the sample lists: the customer fields and total are extra. All values are
 * Strings and null until set.
 */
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
    @a_2
    public String return_id;

    @a_2
    public String order_id;

    @a_2
    public String product;

    @a_2
    public String model;

    @a_2
    public String quantity;

    @a_2
    public String opened;

    @a_2
    public String reason;

    @a_2
    public String action;

    @a_2
    public String status;

    /**
     * The sample dates here use dashes, while AddReturn's sample uses slashes.
     */
    @a_2
    public String date_ordered;

    @a_2
    public String date_added;

    @a_2
    public String date_modified;

    @a_2
    public String firstname;

    @a_2
    public String lastname;

    @a_2
    public String email;

    @a_2
    public String telephone;

    @a_2
    public String total;

    @a_2
    public String comment;

}

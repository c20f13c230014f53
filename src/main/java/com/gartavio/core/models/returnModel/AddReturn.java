package com.gartavio.core.models.returnModel;

import com.google.gson.a.a_2;

/**
 * Every field is a String, ids and quantity included, so nothing here checks numbers or dates.
 * Unset fields stay null.
 */
public class AddReturn {

    /**
     * product_id : 0
     * firstname : sample
     * lastname : customer
     * email : customer@mail.example
     * telephone : 0000000000
     * product : bro
     * vendor_id : 45
     * model : black
     * quantity : 2
     * return_reason_id : 1
     * opened : no
     * comment : no
     * order_id : 3
     * date_ordered : 2018/10/24
     */

    @a_2
    public String product_id;
    @a_2
    public String firstname;
    @a_2
    public String lastname;
    @a_2
    public String email;
    @a_2
    public String telephone;
    @a_2
    public String product;
    @a_2
    public String vendor_id;
    @a_2
    public String model;
    @a_2
    public String quantity;
    @a_2
    public String return_reason_id;
    /**
     * The sample puts the text "no" in opened, not a boolean.
     */
    @a_2
    public String opened;
    @a_2
    public String comment;
    @a_2
    public String order_id;
    @a_2
    public String date_ordered;
}

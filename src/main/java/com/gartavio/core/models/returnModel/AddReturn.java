package com.gartavio.core.models.returnModel;

import com.google.gson.annotations.Expose;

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

    @Expose
    public String product_id;
    @Expose
    public String firstname;
    @Expose
    public String lastname;
    @Expose
    public String email;
    @Expose
    public String telephone;
    @Expose
    public String product;
    @Expose
    public String vendor_id;
    @Expose
    public String model;
    @Expose
    public String quantity;
    @Expose
    public String return_reason_id;
    /**
     * The sample puts the text "no" in opened, not a boolean.
     */
    @Expose
    public String opened;
    @Expose
    public String comment;
    @Expose
    public String order_id;
    @Expose
    public String date_ordered;
}

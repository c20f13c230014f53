/*
 * Gson model that tags a customer by ID and name.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

public class CustomerTag {


    @Expose
    public String customer_id;
    @Expose
    public String name;

    /**
     * Returns a new tag with the same id and name; since Strings are immutable, sharing the
     * references is enough.
     */
    public CustomerTag copy(){
        CustomerTag tag = new CustomerTag();
        tag.customer_id = this.customer_id;
        tag.name = this.name;

        return tag;
    }

    public String getFirstname(){

        return name;
    }
}

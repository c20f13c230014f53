/*
 * Holds a withdrawal id with whole-number bean and cash amounts, each paired with a unit string.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

public class Withdraw {

    @Expose
    public String id;

    @Expose
    public int bean;

    @Expose
    public String bean_unit;

    @Expose
    public int cash;

    @Expose
    public String cash_unit;

}

/*
 * Follow counts from JSON, plus request and result fields without @Expose that Gson filtering by
 * @Expose leaves out.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

public class CustomerFollow {

    @Expose
    public String followId;
    @Expose
    public String followCnt;
    @Expose
    public String fanCnt;

    public boolean isResultFollow = false;

    public String requestFollowId;
    public String resultFollowId;
    public String requestCustomerId;
    public String requestVendorId;

}

/*
 * Gson envelope for each API reply: typed payload, error value, optional vendor list, and a
 * success flag defaulting to false.
 */
package com.gartavio.core.backend;

import com.gartavio.core.models.vendorModel.VendorData;
import com.google.gson.annotations.Expose;

import java.util.List;

public class ApiModel<T> {
    @Expose
    public T data;

    @Expose
    public Object error;

    @Expose
    public List<VendorData> vendor;

    @Expose
    public Boolean success = false;
}

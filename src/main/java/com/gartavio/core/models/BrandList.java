/*
 * Gson model for brands split into banner, follow and unfollow vendor groups, with a total count
 * field and a count field for each group; Lombok generates the accessors.
 */
package com.gartavio.core.models;

import com.gartavio.core.models.vendorModel.VendorData;
import com.google.gson.annotations.Expose;

import java.util.List;

import lombok.Data;

@Data
public class BrandList {
    @Expose
    int count;

    @Expose
    int bannerCnt;
    @Expose
    int followCnt;
    @Expose
    int unfollowCnt;

    @Expose
    List<VendorData> banner;
    @Expose
    List<VendorData> follow;
    @Expose
    List<VendorData> unfollow;

    public BrandList() {

    }
}

/*
 * Pairs a live vendor, a live customer and a product with a diamond count and gift id, all as
 * Strings, with Lombok-made accessors.
 */
package com.gartavio.core.models.rewardModel;

import com.google.gson.annotations.Expose;
import lombok.Data;

@Data
public class SendDiamond {


    /**
     * live_vendor_id : 1
     * live_customer_id : 3
     * product_id : 1
     * diamond : 2
     */
    @Expose
    String live_vendor_id;

    @Expose
    String live_customer_id;

    @Expose
    String product_id;

    @Expose
    String diamond;

    @Expose
    String gift_id;
}

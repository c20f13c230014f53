/*
 * Describes one diamond pack for sale, with accessors generated by Lombok @Data and exposed fields
 * mapped by Gson.
 */
package com.gartavio.core.models.rewardModel;

import com.google.gson.annotations.Expose;
import lombok.Data;

@Data
public class Diamond {


    /**
     * id : 3
     * diamond : 10
     * diamond_unit : diamond
     * price : 0.99
     * price_unit : دولار
     * transactionIdentifier : com.gartavio.bean
     */

    @Expose
    String id;

    @Expose
    String tax_class_id;

    @Expose
    String diamond;

    @Expose
    String diamond_unit;

    @Expose
    String price;

    @Expose
    String price_unit;

    @Expose
    String transactionIdentifier;

    String sku;

    public boolean isSync = false;
}

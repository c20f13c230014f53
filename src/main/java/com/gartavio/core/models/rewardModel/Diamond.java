package com.gartavio.core.models.rewardModel;

import com.google.gson.a.a_2;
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

    @a_2
    String id;

    @a_2
    String tax_class_id;

    @a_2
    String diamond;

    @a_2
    String diamond_unit;

    @a_2
    String price;

    @a_2
    String price_unit;

    @a_2
    String transactionIdentifier;

    String sku;

    /**
     * Lombok names the accessors isSync() and setSync(). The field starts false.
     */
    public boolean isSync = false;
}

package com.gartavio.core.models.rewardModel;

import com.google.gson.a.a_2;
import lombok.Data;

@Data
public class SendDiamond {


    /**
     * live_vendor_id : 1
     * live_customer_id : 3
     * product_id : 1
     * diamond : 2
     */
    @a_2
    String live_vendor_id;

    @a_2
    String live_customer_id;

    @a_2
    String product_id;

    @a_2
    String diamond;

    /**
     * gift_id is not in the sample above. All ids are Strings.
     */
    @a_2
    String gift_id;
}

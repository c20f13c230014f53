package com.gartavio.core.models.rewardModel;

import com.google.gson.annotations.Expose;
import lombok.Data;

/**
 * which send to show how many bean to cash
 */
@Data
public class BeanToCash {
    @Expose
    String id;
    /*
    * amount of bean
    * */
    @Expose
    int bean;

    /*
    * bean unit
    * */

    @Expose
    String bean_unit;

    /**
     * Because cash is a primitive int, an unset value reads 0, the same as a real zero.
     */
    @Expose
    int cash;
    @Expose
    String cash_unit;


}

package com.gartavio.core.models.rewardModel;

import com.google.gson.a.a_2;
import lombok.Data;

/**
 * which send to show how many bean to cash
 */
@Data
public class BeanToCash {
    @a_2
    String id;
    /*
    * amount of bean
    * */
    @a_2
    int bean;

    /*
    * bean unit
    * */

    @a_2
    String bean_unit;

    /**
     * Because cash is a primitive int, an unset value reads 0, the same as a real zero.
     */
    @a_2
    int cash;
    @a_2
    String cash_unit;


}

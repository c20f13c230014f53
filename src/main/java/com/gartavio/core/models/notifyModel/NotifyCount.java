/*
 * Gson model of notification counts (a total plus four categories). Lombok @Data generates the
 * accessors, equals, hashCode and toString.
 */
package com.gartavio.core.models.notifyModel;

import com.google.gson.annotations.Expose;

import lombok.Data;

@Data
public class NotifyCount {

    @Expose
    int count = 0;

    @Expose
    int system = 0;

    @Expose
    int follow = 0;

    @Expose
    int heart = 0;

    @Expose
    int comment = 0;
}

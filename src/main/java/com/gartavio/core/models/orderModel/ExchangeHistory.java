/*
 * Gson model of one exchange request row: date, amount and status, all as strings. Lombok
 * generates the accessors.
 */
package com.gartavio.core.models.orderModel;

import com.google.gson.annotations.Expose;

import lombok.Data;

@Data
public class ExchangeHistory {

    @Expose
    String date_requested;
    @Expose
    String amount;
    @Expose
    String status;
}

/*
 * JSON body sending a payment nonce with its token and order id; store_card defaults to false.
 */
package com.gartavio.core.models.braintreeModel;

import com.google.gson.annotations.Expose;

import lombok.Data;

@Data
public class Nonce {
    @Expose String nonce;
    @Expose String token;
    @Expose String order_id;
    @Expose boolean store_card = false;

}

/*
 * JSON model holding a client token and the user's saved cards.
 */
package com.gartavio.core.models.braintreeModel;

import com.google.gson.annotations.Expose;

import java.util.List;

import lombok.Data;

@Data
public class Token {
    @Expose private String client_token;
    @Expose private List<Card> cards;
}

/*
 * Holds an access token reply with its type, a replaced old token, and an expiry typed Object to
 * take any JSON value.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

import lombok.Data;

@Data
public class Token {
    @Expose
    private String access_token;

    @Expose
    private Object expires_in;

    @Expose
    private String token_type;

    @Expose
    private String old_token;

    public boolean canEqual(Object other) {
        return other instanceof Token;
    }
}

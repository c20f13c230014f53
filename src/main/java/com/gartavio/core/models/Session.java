/*
 * Wraps one session string for JSON, with Lombok accessors and equality.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

import lombok.Data;

@Data
public class Session {

    @Expose
    private String session;

    public boolean canEqual(Object other) {
        return other instanceof Session;
    }
}

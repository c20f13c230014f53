/*
 * Immutable pair of a billing response code and its message, with toString putting both on one
 * line for logs.
 */
package com.gartavio.core.helper.aidl.util;

/**
 * Outcome of a billing call: Play's response code (0 = OK) and a message for people.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Success is decided by the code alone; the message plays no part.
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}

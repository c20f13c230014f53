/*
 * JSON model of a sign-up request with email, password and confirmation.
 */
package com.gartavio.core.models.bauboxModel;

import com.google.gson.annotations.Expose;

public class Register {
    @Expose public String Email;
    @Expose public String Password;
    @Expose public String ConfirmPassword;
}

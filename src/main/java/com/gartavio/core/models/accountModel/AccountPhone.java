/*
 * JSON model of a phone number with its code and country code.
 */
package com.gartavio.core.models.accountModel;

import com.google.gson.annotations.Expose;

public class AccountPhone {
    @Expose public String code;
    @Expose public String phone;
    @Expose public String iso_code_2;
}

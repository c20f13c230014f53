/*
 * JSON model carrying a new password and its confirmation entry.
 */
package com.gartavio.core.models.accountModel;

import com.google.gson.annotations.Expose;

public class ChangePassword {
    @Expose public String confirm;
    @Expose public String password;
}

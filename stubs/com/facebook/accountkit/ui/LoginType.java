// Stand-in for Account Kit's LoginType: what the user proves ownership of.
package com.facebook.accountkit.ui;

public enum LoginType {
    /**
     * Account Kit also defines EMAIL.
     */
    PHONE
}

// Stand-in for Account Kit's Account: the account behind the current token.
package com.facebook.accountkit;

public class Account {
    private final String id;
    private final String email;
    private final PhoneNumber phoneNumber;

    Account(String id, String email, PhoneNumber phoneNumber) {
        this.id = id;
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }
}

// Stand-in for Account Kit's AccountKitConfiguration: the kind of check AccountKitActivity runs.
package com.facebook.accountkit.ui;

import java.io.Serializable;

/**
 * This stub's configuration is Serializable, whereas Account Kit's is Parcelable, and it keeps
 * only the login and response types.
 */
public class AccountKitConfiguration implements Serializable {
    private final LoginType loginType;
    private final AccountKitActivity.ResponseType responseType;

    private AccountKitConfiguration(LoginType loginType, AccountKitActivity.ResponseType responseType) {
        this.loginType = loginType;
        this.responseType = responseType;
    }

    @Override
    public String toString() {
        return "AccountKitConfiguration{" + loginType + ", " + responseType + "}";
    }

    public static class AccountKitConfigurationBuilder {
        private final LoginType loginType;
        private final AccountKitActivity.ResponseType responseType;

        public AccountKitConfigurationBuilder(LoginType loginType, AccountKitActivity.ResponseType responseType) {
            this.loginType = loginType;
            this.responseType = responseType;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration(loginType, responseType);
        }
    }
}

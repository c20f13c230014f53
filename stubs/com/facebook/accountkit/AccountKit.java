// Stand-in for Account Kit (phone check, discontinued service): the account of the last token
// AccountKitActivity issued, with the phone number the settings name: system properties
// lovely.signin.phone.country (default 82), lovely.signin.phone.number (default 1012345678),
// lovely.signin.phone.iso (default KR), and lovely.signin.id / lovely.signin.email (defaults 1047382916,
// social@lovely.test). Answers come on the main thread.
package com.facebook.accountkit;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class AccountKit {
    private static AccessToken currentAccessToken;

    private AccountKit() {
    }

    /**
     * Called by AccountKitActivity when the phone check finishes.
     */
    public static synchronized AccessToken logIn() {
        // Unlike Account Kit, which has logOut, nothing in this stub ever clears this token.
        currentAccessToken = new AccessToken("ak-" + UUID.randomUUID());
        return currentAccessToken;
    }

    public static void getCurrentAccount(final AccountKitCallback<Account> callback) {
        final boolean loggedIn;
        synchronized (AccountKit.class) {
            loggedIn = currentAccessToken != null;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        if (!loggedIn) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED, 0,
                            AccountKitError.Type.LOGIN_INVALIDATED.getMessage()));
                }
            });
            return;
        }
        // Unlike Account Kit, this stub builds the account from system properties on each call
        // rather than fetching it for the token.
        final Account account = new Account(
                System.getProperty("lovely.signin.id", "1047382916"),
                System.getProperty("lovely.signin.email", "social@lovely.test"),
                new PhoneNumber(
                        System.getProperty("lovely.signin.phone.country", "82"),
                        System.getProperty("lovely.signin.phone.number", "1012345678"),
                        System.getProperty("lovely.signin.phone.iso", "KR")));
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(account);
            }
        });
    }
}

// Stand-in for Account Kit's AccountKitActivity (phone check, discontinued service): it shows
// nothing, issues a token for the phone number the settings name (see AccountKit) and finishes
// with RESULT_OK and an AccountKitLoginResult under "account_kit_log_in_result".
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;

public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The configuration is only logged, whereas the library's activity runs the flow it
        // describes.
        Log.i("AccountKitActivity", "phone check " + getIntent().getSerializableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION));
        Intent data = new Intent();
        data.putExtra("account_kit_log_in_result", new AccountKitLoginResult(AccountKit.logIn(), false));
        setResult(RESULT_OK, data);
        finish();
    }

    public enum ResponseType {
        TOKEN
    }
}

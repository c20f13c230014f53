/*
 * Shows the settings screen: each row opens another screen for a result, and the version label
 * comes from the package manager. Sign-out is a chain of calls. A confirm dialog leads to
 * logout(), which shows the shared progressDialog and calls the logout API. That callback calls
 * unregisterDevice(), which deletes the device token on the server. Its callback clears the stored
 * login and local shop state, dismisses the dialog and finishes with result 9900.
 */
package com.gartavio.core.community.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartavio.core.AbstractBaseActivity;
import com.gartavio.core.TermsActivity;
import com.gartavio.core.WebViewActivity;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.repository.CartRepository;
import com.gartavio.core.repository.PaymentStore;
import com.gartavio.core.repository.VendorFollowRepository;
import com.gartavio.core.repository.WishListRepository;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.Locale;

public class SettingActivity extends AbstractBaseActivity implements View.OnClickListener {

    /**
     * Created in logout() and dismissed only in the unregisterDevice() callback, so the two must
     * run in that order for the dialog to close.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        getSupportActionBar().hide();

        setTitleResource(R.string.activity_title_setting);

        LinearLayout llLevel = (LinearLayout) findViewById(R.id.llLevel);
        llLevel.setOnClickListener(this);

        LinearLayout llIncome = (LinearLayout) findViewById(R.id.llIncome);
        llIncome.setOnClickListener(this);

        LinearLayout llDiamond = (LinearLayout) findViewById(R.id.llDiamond);
        llDiamond.setOnClickListener(this);

        LinearLayout llBlockList = (LinearLayout) findViewById(R.id.llBlockList);
        llBlockList.setOnClickListener(this);

        LinearLayout llFaq = (LinearLayout) findViewById(R.id.llFaq);
        llFaq.setOnClickListener(this);

        LinearLayout llFeedback = (LinearLayout) findViewById(R.id.llFeedback);
        llFeedback.setOnClickListener(this);

        LinearLayout llTerms = (LinearLayout) findViewById(R.id.llTerms);
        llTerms.setOnClickListener(this);

        LinearLayout llSignOut = (LinearLayout) findViewById(R.id.llSignOut);
        llSignOut.setOnClickListener(this);

        // On NameNotFoundException the label is set INVISIBLE rather than GONE, so it keeps its
        // space in the layout.
        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            tvVersion.setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            tvVersion.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Every row except sign-out starts its screen with startActivityForResult, using that
        // screen's ActivityType value as the request code.
        switch (view.getId()) {
            case R.id.llLevel:
            {
                Intent intent = new Intent(SettingActivity.this, LevelActivity.class);
                startActivityForResult(intent, ActivityType.Level.getValue());
            }
                break;
            case R.id.llIncome:
            {
                Intent intent = new Intent(SettingActivity.this, BeanActivity.class);
                startActivityForResult(intent, ActivityType.Income.getValue());
            }
                break;
            case R.id.llDiamond:
            {
                Intent intent = new Intent(SettingActivity.this, DiamondActivity.class);
                startActivityForResult(intent, ActivityType.Diamond.getValue());
            }
                break;
            case R.id.llBlockList:
            {
                Intent intent = new Intent(SettingActivity.this, BlockListActivity.class);
                startActivityForResult(intent, ActivityType.BlockList.getValue());
            }
                break;
            case R.id.llFaq:
            {
                Intent intent = new Intent(SettingActivity.this, WebViewActivity.class);
                intent.putExtra("webview_title", getText(R.string.fragment_faq_title).toString());
                // The page URL is the configured shop address, then "/information/11/language/",
                // then the device language code; a device set to English ends the URL with
                // "/information/11/language/en".
                intent.putExtra("webview_url", ConfigHelper.getShopAddress() + "/information/11/language/" + Locale.getDefault().getLanguage());
                intent.putExtra("webview_id", "11");
                startActivityForResult(intent, ActivityType.WebView.getValue());
            }
                break;
            case R.id.llFeedback:
            {
                Intent intent = new Intent(SettingActivity.this, FeedbackActivity.class);
                startActivityForResult(intent, ActivityType.Feedback.getValue());
            }
                break;
            case R.id.llTerms:
            {
                Intent intent = new Intent(SettingActivity.this, TermsActivity.class);
                startActivityForResult(intent, ActivityType.Terms.getValue());
            }
                break;
            case R.id.llSignOut:
            {
                ConfirmDialog confirmDialog = new ConfirmDialog(SettingActivity.this);
                // The logout chain starts only from the listener's confirm(); nothing is cleared
                // while the dialog is merely shown.
                confirmDialog.show(getString(R.string.confirm_msg_logout), getString(R.string.dialog_yes), getString(R.string.dialog_no), true);
                confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {
                    @Override
                    public void confirm() {
                        logout();
                    }
                });
            }
                break;
        }
    }

    private void logout() {
        // Indeterminate progress dialog with an empty title; it stays up until the last callback
        // of the sign-out chain dismisses it.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_Wait), true);
        ApiClient client = ApiClient.instance();
        client.logout("", new ApiCallback<Void>() {
            @Override
            public void Finish(boolean success) {
                // The device is unregistered from Finish, after the logout reply, and the success
                // flag is not checked, so the chain continues either way.
                unregisterDevice();
            }
        });
    }

    private void unregisterDevice() {
        String token = ConfigHelper.getDeviceToken(getApplicationContext());
        ApiClient client = ApiClient.instance();
        client.deleteDevice(token, new ApiCallback<Void>() {
            @Override
            public void Finish(boolean success) {
                // The login is cleared before the repository refreshes, so those refreshes run
                // with no login stored.
                ConfigHelper.setLogin(getApplicationContext(), null);

                CartRepository.getInstance().refresh();

                VendorFollowRepository.getInstance().refresh();

                WishListRepository.getInstance().refresh();

                PaymentStore.setCards(new ArrayList<>());

                ConfigHelper.setShopAddress(getApplicationContext(), "");

                // Result 9900 is the only result this screen sets, and it is set only after every
                // local reset above has been made.
                progressDialog.dismiss();
                setResult(9900);
                finish();
            }
        });
    }
}

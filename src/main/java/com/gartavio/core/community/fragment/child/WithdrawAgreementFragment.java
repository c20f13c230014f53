/*
 * Shows the withdrawal agreement page in a WebView and opens WithdrawFragment in a child container
 * when the user taps the agree row. It opens at once if the stored login has a verified phone,
 * otherwise only after phone verification. Verification starts with LoginHelper.verifyPhone, and
 * its result returns to onActivityResult. There a successful account kit login yields the phone
 * number, which is passed to LoginHelper.verifiedPhone; only that call's success opens the
 * withdraw screen. Opened children are pushed on the inherited fragmentStack, and back presses
 * pass through onBackPressed and onBackEvent to hide them again.
 */
package com.gartavio.core.community.fragment.child;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.LoginHelper;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;

import java.util.Locale;

import retrofit.client.Response;

public class WithdrawAgreementFragment extends CommunityBaseFragment implements View.OnClickListener, CommunityBaseFragment.CommunityFragmentListener {

    /**
     * Static, so it is shared by every instance and rebuilt each time a view is created.
     */
    private static String agreementUrl = "";

    /**
     * Child screens are added to and hidden through this manager. It is set in onCreateView, so
     * openWithdrawFragment and onBackEvent need the view to exist.
     */
    private FragmentManager childFragmentManager;

    private WebView agreementWebView;
    private RelativeLayout agreeLayout;

    public static WithdrawAgreementFragment newInstance(String name) {
        WithdrawAgreementFragment fragment = new WithdrawAgreementFragment();

        Bundle args = new Bundle();
        args.putString("section_name", name);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_community_withdraw_agreement, container, false);

        setToolbarTitle(view, R.string.fragment_withdraw_agree_title);

        agreementWebView = (WebView)view.findViewById(R.id.wvAgree);

        agreeLayout = (RelativeLayout)view.findViewById(R.id.rlAgree);
        agreeLayout.setOnClickListener(this);

        childFragmentManager = getChildFragmentManager();

        Locale currentLocale;

        // Android 7.0 (API 24) and later report a list of locales, and the first one is used;
        // earlier versions expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentLocale = ApiCallback.context.getResources().getConfiguration().getLocales().get(0);//API 24
        } else {
            currentLocale = ApiCallback.context.getResources().getConfiguration().locale;
        }

        String currentLanguageCode = currentLocale.getLanguage();

        // The page comes from the configured shop address with the device's language code
        // appended. For an English locale, getLanguage gives en and the URL ends in &language=en.
        agreementUrl = ConfigHelper.getShopAddress() + "/index.php?route=baubox/information&information_id=13&language=" + currentLanguageCode;

        agreementWebView.getSettings().setJavaScriptEnabled(true);
        agreementWebView.loadUrl(agreementUrl);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the phone verification result is handled; other request codes are ignored.
        if(requestCode == LoginHelper.APP_FB_ACCOUNT_KIT_REQUEST_CODE) {

            AccountKitError error = null;

            final AccountKitLoginResult loginResult = (AccountKitLoginResult) data.getParcelableExtra("account_kit_log_in_result");

            // An error shows its message and a cancel shows the cancel text. Only a login that
            // carries an access token goes on to fetch the account.
            if (loginResult.getError() != null) {
                error = loginResult.getError();
                Toast.makeText(getContext(), error.getErrorType().getMessage(), Toast.LENGTH_LONG).show();
            } else if (loginResult.wasCancelled()) {
                Toast.makeText(getContext(), R.string.dialog_cancel_user, Toast.LENGTH_LONG).show();
            } else {
                if (loginResult.getAccessToken() != null) {
                    AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                        @Override
                        public void onSuccess(Account account) {
                            PhoneNumber phoneNumber = account.getPhoneNumber();
                            // Without a phone number nothing further happens and the withdraw
                            // screen stays closed.
                            if (phoneNumber != null) {
                                LoginHelper.verifiedPhone(getActivity(), phoneNumber, new ApiCallback<Void>() {
                                    @Override
                                    public void Success(Void aVoid, Response response) {
                                        openWithdrawFragment();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(AccountKitError accountKitError) {
                            Toast.makeText(getContext(), accountKitError.getDetailErrorCode() + ":" + accountKitError.getUserFacingMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void activate() {

    }

    @Override
    public void deactivate() {

    }

    @Override
    public boolean onBackPressed() {
        boolean ret = false;

        // Back is consumed while a child is open: the top child's onBackEvent runs and true is
        // returned. With no child open, false lets the caller handle it.
        if (!fragmentStack.isEmpty()) {
            CommunityBaseFragment fragment = fragmentStack.peek();
            fragment.onBackEvent();

            ret = true;
        }

        return ret;
    }

    @Override
    public void onBackEvent() {
        // Pops the top child and hides it rather than removing it. With no child open, the base
        // class handles the event.
        if (!fragmentStack.isEmpty()) {
            CommunityBaseFragment fragment = fragmentStack.pop();
            FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
            fragmentTransaction.hide(fragment);
            fragmentTransaction.commit();
        } else {
            super.onBackEvent();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlAgree:
                Login login = ConfigHelper.getLogin(getContext());
                // Users without a verified phone first confirm a dialog that starts verification;
                // the withdraw screen then opens from onActivityResult.
                if (!login.phone_verified) {
                    ConfirmDialog dialog = new ConfirmDialog(getActivity());
                    dialog.show(getString(R.string.dialog_cell_withdraw), getString(R.string.dialog_yes), getString(R.string.dialog_no), true);
                    dialog.setConfirmListener(new ConfirmListenerAdapter() {
                        @Override
                        public void confirm() {
                            LoginHelper.verifyPhone(getActivity());
                        }
                    });
                } else {
                    openWithdrawFragment();
                }
                break;
        }
    }

    /**
     * Each call adds a new WithdrawFragment over the agreement and pushes it, so back hides the
     * newest first. The child is given the shared shopListener and this fragment as its
     * CommunityFragmentListener.
     */
    private void openWithdrawFragment() {
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
        WithdrawFragment frg = WithdrawFragment.newInstance("Withdraw");
        frg.setBauShopListener(shopListener);
        frg.setCommunityFragmentListener(this);

        fragmentTransaction.add(R.id.flContainerWithdrawAgree, frg);
        fragmentTransaction.commit();

        fragmentStack.add(frg);
    }
}

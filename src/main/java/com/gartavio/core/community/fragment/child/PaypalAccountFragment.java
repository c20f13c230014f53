/*
 * Shows and edits the PayPal email used for withdrawals. When the view is built, a progress dialog
 * opens and the current account is fetched; withdrawAccountCallback puts the email into the input
 * field and closes the dialog in Finish. A tap on the confirm button or the keyboard's Done action
 * calls submitEmail. submitEmail validates the text, opens a new progress dialog and posts the
 * email; registerAccountCallback then shows a confirmation or the server's error message and
 * closes that dialog. The progressDialog field is shared by both requests and is reassigned for
 * each one.
 */
package com.gartavio.core.community.fragment.child;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.ApiModel;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.helper.ValidationHelper;
import com.gartavio.core.models.paymentModel.PaypalAccountResponse;
import com.gartavio.lovely.R;

import retrofit.client.Response;

public class PaypalAccountFragment extends CommunityBaseFragment implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * The section name goes into the arguments under "section_name"; nothing in this class reads
     * it back.
     */
    public static PaypalAccountFragment newInstance(String sectionName) {
        PaypalAccountFragment profile = new PaypalAccountFragment();

        Bundle args = new Bundle();
        args.putString("section_name", sectionName);
        profile.setArguments(args);

        return profile;
    }

    private InputMethodManager inputMethodManager;

    private EditText emailInput;

    private TextView confirmButton;

    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_community_setting_paypal_account, container, false);

        setToolbarTitle(rootView, R.string.fragment_paypal_account_title);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before leaving so it does not stay open over the
                // previous screen. Both fields are assigned further down in onCreateView, before
                // any click can arrive.
                inputMethodManager.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
                onBackEvent();
            }
        });

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        emailInput = (EditText) rootView.findViewById(R.id.etPaypal);
        confirmButton = (TextView) rootView.findViewById(R.id.tvConfirm);

        emailInput.setOnEditorActionListener(this);
        confirmButton.setOnClickListener(this);

        // The four-argument show makes an indeterminate dialog that the back key cannot cancel, so
        // the screen stays blocked until a callback's Finish dismisses it.
        progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.progress_Wait), true);

        // The dialog is opened before the request, so withdrawAccountCallback's Finish always has
        // a dialog to dismiss.
        ApiClient.instance().getWithdrawPaypalAccount(withdrawAccountCallback);

        return rootView;
    }

    /**
     * Both callbacks are fields created with the fragment, so they exist before onCreateView uses
     * them.
     */
    ApiCallback<PaypalAccountResponse> withdrawAccountCallback = new ApiCallback<PaypalAccountResponse>() {
        @Override
        public void Success(PaypalAccountResponse account, retrofit.client.Response response) {
            super.Success(account, response);

            fillEmail(account.paypal_email);
        }

        @Override
        public void Finish(boolean success) {
            super.Finish(success);

            progressDialog.dismiss();
        }
    };

    ApiCallback<Void> registerAccountCallback = new ApiCallback<Void>(){
        @Override
        public void success(ApiModel<Void> t, Response response) {
            super.success(t, response);

            // Unlike the other texts on this screen, this message is a fixed English literal
            // rather than a string resource.
            new ConfirmDialog(getContext()).show("Register Complete");
        }

        @Override
        public void Failure(ApiError error) {
            super.Failure(error);

            ConfirmDialog dialog = new ConfirmDialog(getActivity());
            // Shows the message carried by the ApiError as it is.
            dialog.show(error.message);
        }

        @Override
        public void Finish(boolean success) {
            super.Finish(success);

            // Dismisses whichever dialog submitEmail last stored in progressDialog.
            progressDialog.dismiss();
        }
    };

    @Override
    public void activate() {

    }

    @Override
    public void deactivate() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    private void fillEmail(String paypalEmail){
        emailInput.setText(paypalEmail);
    }

    @Override
    public void onClick(View v) {
        // Only the confirm button is handled; clicks from any other id do nothing.
        switch (v.getId()){
            case R.id.tvConfirm:
                submitEmail();
                break;
        }
    }

    private void submitEmail(){
        // CheckEmail returns an error message; a null or blank result means the address passed
        // validation.
        String errMsg = ValidationHelper.CheckEmail(getContext(), emailInput.getText().toString());

        if(!StringUtils.IsNullOrWhiteSpace(errMsg)){
            ConfirmDialog dialog = new ConfirmDialog(getActivity());
            dialog.show(errMsg);
            return;
        }

        // The response model is reused as the request body, with only paypal_email set.
        PaypalAccountResponse paypal = new PaypalAccountResponse();
        paypal.paypal_email = emailInput.getText().toString();

        progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.progress_Wait), true);

        ApiClient.instance().registerPaypalAccount(paypal, registerAccountCallback);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Reacts only to the email field, and only to IME_ACTION_DONE. The method returns false in
        // every case, so the keyboard's default handling still runs after a submit.
        if(v.getId() == R.id.etPaypal){
            switch (actionId){
                case EditorInfo.IME_ACTION_DONE:
                { submitEmail(); }
                break;
            }
        }

        return false;
    }
}

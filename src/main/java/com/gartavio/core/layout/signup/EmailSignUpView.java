/*
 * First sign-up step: an inflated form for email, password and password confirmation, whose Next
 * button validates the input and asks the backend to check the email. The checks run in the order
 * email, password, server, and each one stops at its first failure with a dialog. Only a
 * successful server check calls the listener's next. After that a caller can read the entered
 * values through getEmail and getPassword.
 */
package com.gartavio.core.layout.signup;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.helper.ValidationHelper;
import com.gartavio.core.layout.signup.listener.SignUpListener;
import com.gartavio.lovely.R;

import retrofit.client.Response;

public class EmailSignUpView extends LinearLayout implements View.OnClickListener {

    // field
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;

    // listener
    private SignUpListener signUpListener;

    // constructor
    public EmailSignUpView(Context context) {
        this(context, null);
    }

    public EmailSignUpView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here; the other two pass null attributes and a zero default style.
     */
    public EmailSignUpView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflating with attachToRoot true makes this LinearLayout the parent of the layout's
        // views, so the findViewById calls below search them.
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.layout_signup_email, this, true);

        Button btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        emailField = (EditText) findViewById(R.id.etEmail);
        passwordField = (EditText) findViewById(R.id.etPassword);
        confirmPasswordField = (EditText) findViewById(R.id.etConfirmPassword);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNext:
                // 0. 入力値
                String emailAddress = emailField.getText().toString();
                String password = passwordField.getText().toString();
                String confirmPassword = confirmPasswordField.getText().toString();

                // 1. Eメールチェック
                String msg = ValidationHelper.CheckEmail(getContext(), emailAddress);
                // The helper reports a problem as a non-empty message; an empty string means the
                // email passed.
                if (!msg.isEmpty()) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(getContext());
                    confirmDialog.show(msg);
                    // The listener is set after show. On confirmation, focus returns to the email
                    // field and the soft keyboard is forced open so the user can correct the
                    // entry.
                    confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {
                        @Override
                        public void confirm() {
                            emailField.requestFocus();
                            // キーボード表示
                            InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.showSoftInput(emailField, InputMethodManager.SHOW_FORCED);
                        }
                    });
                    return;
                }

                // 2. パスワードチェック
                msg = ValidationHelper.CheckPassword(getContext(), password, confirmPassword);
                // An empty message again means the password and its confirmation both passed.
                // Otherwise focus goes to the first password field, not the confirmation.
                if (!msg.isEmpty()) {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(getContext());
                    confirmDialog.show(msg);
                    confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {
                        @Override
                        public void confirm() {
                            passwordField.requestFocus();
                            // キーボード表示
                            InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.showSoftInput(passwordField, InputMethodManager.SHOW_FORCED);
                        }
                    });
                    return;
                }

                // 3. 重複チェック
                // ダイアログ
                final android.app.ProgressDialog dialog = android.app.ProgressDialog.show(getContext(), "", getContext().getString(R.string.progress_Wait), true);

                // Api クライアント
                ApiClient client = ApiClient.instance();

                // Apiコール
                client.checkEmail(emailField.getText().toString(), new ApiCallback<Void>() {
                    // A successful check only advances the flow, and nothing happens if no
                    // listener is registered.
                    @Override
                    public void Success(Void aVoid, Response response) {
                        if (signUpListener != null)
                            signUpListener.next();
                    }

                    // Shows the server's error message and leaves the form as it is.
                    @Override
                    public void Failure(ApiCallback.ApiError error) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(getContext());
                        confirmDialog.show(error.message);
                    }

                    // The progress dialog opened before the call is dismissed only here, not in
                    // Success or Failure.
                    @Override
                    public void Finish(boolean success) {
                        dialog.dismiss();
                    }
                });
                break;
        }
    }

    /**
     * Reads the field live, so it returns whatever is in the form at the time of the call, whether
     * validated or not.
     */
    public String getEmail() {
        return emailField.getText().toString();
    }

    public String getPassword() {
        return passwordField.getText().toString();
    }

    /**
     * The listener is optional; with none set, a successful check has no effect.
     */
    public void setSignUpListener(SignUpListener signUpListener) {
        this.signUpListener = signUpListener;
    }
}

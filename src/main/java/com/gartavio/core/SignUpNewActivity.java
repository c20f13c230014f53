/*
 * Sign-up screen shown over a blurred background that collects a nickname, an email and a
 * password, checks them locally, then asks the backend whether the email can be used before it
 * registers the account. onClick routes each tap: close, return to login with result code 9898,
 * open the terms screen, or start sign-up once the terms box is ticked. validateAndSignUp checks
 * the nickname, then the email, then the password, and stops at the first failure with a dialog
 * that puts focus back on that field. A passing form goes through checkEmail and then
 * registerForVendor, with one progress dialog covering both calls. A successful registration hands
 * off to LoginHelper, which logs in with the same credentials.
 */
package com.gartavio.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import gartavio.library.utility.DeviceInfo;
import gartavio.library.utility.blurbehind.BlurBehind;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.backend.upload.ImageFileBody;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.enums.AuthType;
import com.gartavio.core.helper.AnalyticsHelper;
import com.gartavio.core.helper.LoginHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.helper.ValidationHelper;
import com.gartavio.core.models.bauboxModel.Register;
import com.gartavio.core.models.bauboxModel.UserProfile;
import com.gartavio.lovely.R;

import java.util.HashMap;
import java.util.Map;

import retrofit.client.Response;

public class SignUpNewActivity extends AbstractBaseActivity implements View.OnClickListener
{
    /**
     * The fields are bound in onCreate and read again inside the network callbacks, so the request
     * sends whatever the fields hold when each callback runs.
     */
    private EditText nickNameField;
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private CheckBox termsCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        DeviceInfo.setFullScreen(this, true);
        setContentView(R.layout.activity_signup_new);

        getSupportActionBar().hide();

        BlurBehind.getInstance().withAlpha(80).withFilterColor(Color.parseColor("#000000")).setBackground(this);

        findViewById(R.id.ibClose).setOnClickListener(this);

        nickNameField = (EditText) findViewById(R.id.etNickName);
        emailField = (EditText) findViewById(R.id.etEmail);
        passwordField = (EditText) findViewById(R.id.etPassword);
        confirmPasswordField = (EditText) findViewById(R.id.etConfirmPassword);

        termsCheckBox = (CheckBox)findViewById(R.id.cbCheck);
        // The entries pair with colors by index. The empty state set matches any state, so it must
        // stay after the checked entry or it would take precedence over it.
        int[][] states = new int[][]{
                new int[]{ android.R.attr.state_checked}, // checked
                new int[]{} // unchecked
        };
        int[] colors = new int[]{
                getResources().getColor(R.color.check_for_state_checked),
                getResources().getColor(R.color.check_for_state_normal)
        };

        // The compat call tints the box's button drawable even on API levels where CheckBox has no
        // native button tint.
        CompoundButtonCompat.setButtonTintList(termsCheckBox, new ColorStateList(states, colors));

        LinearLayout llSignUp = (LinearLayout) findViewById(R.id.llSignUp);
        llSignUp.setOnClickListener(this);

        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);

        TextView tvTerms = (TextView) findViewById(R.id.tvTerms);
        tvTerms.setOnClickListener(this);
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.ibClose:
                this.finish();
                break;
            case R.id.btnLogin:
                // Result code 9898 lets the starting activity tell this exit apart from the close
                // button, which finishes with the default cancelled result.
                this.setResult(9898);
                this.finish();
                break;
            case R.id.tvTerms:
                Intent intent = new Intent(getApplicationContext(), TermsActivity.class);
                startActivityForResult(intent, ActivityType.Terms.getValue());
                break;
            case R.id.llSignUp:
            {
                // The terms box is checked before any field validation. If it is unticked, the
                // agree-terms dialog is shown and the switch exits without reading the fields.
                if(termsCheckBox.isChecked() == false)
                {
                    ConfirmDialog confirmDialog = new ConfirmDialog(this);
                    confirmDialog.show(this.getString(R.string.error_msg_agree_terms));
                    break;
                }

                this.validateAndSignUp();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Each check passes when it returns an empty message. Only the first failure is shown, and
     * confirming its dialog moves focus to that field and forces the soft keyboard open for it.
     */
    private void validateAndSignUp()
    {
        // These values are used for validation only. The registration request built later reads
        // the fields again.
        final String emailAddress = emailField.getText().toString();
        final String password = passwordField.getText().toString();
        final String confirmPassword = confirmPasswordField.getText().toString();

        // A nickname that is empty or only whitespace fails here, before the email is looked at.
        if(StringUtils.IsNullOrWhiteSpace(nickNameField.getText().toString()))
        {
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.show(this.getString(R.string.error_msg_blank_nick_name));
            confirmDialog.setConfirmListener(new ConfirmListenerAdapter(){
                @Override public void confirm()
                {
                    nickNameField.requestFocus();
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(nickNameField, InputMethodManager.SHOW_FORCED);
                }
            });
        }
        else
        {
            String errorMsg = ValidationHelper.CheckEmail(getApplicationContext(), emailAddress);
            // The helper must return an empty string, not null, for a valid address, because
            // calling isEmpty on null would throw.
            if(!errorMsg.isEmpty())
            {
                ConfirmDialog confirmDialog = new ConfirmDialog(this);
                confirmDialog.show(errorMsg);
                confirmDialog.setConfirmListener(new ConfirmListenerAdapter(){
                    @Override public void confirm()
                    {
                        emailField.requestFocus();
                        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.showSoftInput(emailField, InputMethodManager.SHOW_FORCED);
                    }
                });
            }
            else
            {
                // Both password values go to the helper. Whatever it reports, focus returns to the
                // first password field rather than the confirmation field.
                errorMsg = ValidationHelper.CheckPassword(getApplicationContext(), password, confirmPassword);
                if(!errorMsg.isEmpty())
                {
                    ConfirmDialog confirmDialog = new ConfirmDialog(this);
                    confirmDialog.show(errorMsg);
                    confirmDialog.setConfirmListener(new ConfirmListenerAdapter(){
                        @Override public void confirm()
                        {
                            passwordField.requestFocus();
                            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.showSoftInput(passwordField, InputMethodManager.SHOW_FORCED);
                        }
                    });
                }
                else
                {
                    // The same progress dialog covers both requests. It is dismissed in
                    // checkEmail's Failure or in the registration's Finish, and checkEmail's empty
                    // Finish leaves it open while the second call runs.
                    final ProgressDialog dialog = ProgressDialog.show(this, "", this.getString(R.string.progress_Wait), true);
                    ApiClient client = ApiClient.instance();
                    // Only checkEmail's Success path goes on to registration. Its Failure shows
                    // the server's error message and stops there.
                    client.checkEmail(emailField.getText().toString(), new ApiCallback<Void>(){
                        @Override
                        public void Success(Void aVoid, Response response) {
                            final String email = emailField.getText().toString();
                            String password = passwordField.getText().toString();

                            Register register = new Register();
                            register.Email = email;
                            register.Password = password;
                            // ConfirmPassword is filled from the password field itself, because
                            // the two fields have already passed CheckPassword.
                            register.ConfirmPassword = password;

                            UserProfile userProfile = new UserProfile();
                            // The account is marked with an AuthType provider name and an empty
                            // provider key. The typed nickname goes into Name, while NickName
                            // stays empty and Sex is -1.
                            userProfile.ProviderType = AuthType.BAUSHOP.name();
                            userProfile.ProviderKey = "";
                            userProfile.Email = email;
                            userProfile.Name = nickNameField.getText().toString();
                            userProfile.NickName = "";
                            userProfile.p_code = "";
                            userProfile.TelNo = "";
                            userProfile.Sex = -1;

                            // No images are sent at sign-up, so the file map passed is empty.
                            Map<String, ImageFileBody> files = new HashMap<>();
                            ApiClient.instance().registerForVendor(register, userProfile, files, new ApiCallback<Void>() {
                                @Override
                                public void Success(Void aVoid, Response response) {
                                    // The sign-up method is recorded for analytics before
                                    // LoginHelper logs in with the values still in the fields.
                                    AnalyticsHelper.signUp("Email");
                                    LoginHelper.login(SignUpNewActivity.this, emailField.getText().toString(), passwordField.getText().toString());
                                }

                                @Override
                                public void Failure(ApiCallback.ApiError error)
                                {
                                    // This local dialog shadows the outer progress dialog only
                                    // inside this method. Finish below still refers to the
                                    // progress dialog.
                                    ConfirmDialog dialog = new ConfirmDialog(SignUpNewActivity.this);
                                    dialog.show(error.message);
                                }

                                @Override
                                public void Finish(boolean success) {
                                    // Finish runs after either outcome, so it is the only place
                                    // the progress dialog is dismissed for the registration call.
                                    dialog.dismiss();
                                }
                            });
                        }

                        @Override
                        public void Failure(ApiCallback.ApiError error) {
                            // The progress dialog has to be closed here because checkEmail's
                            // Finish does nothing.
                            dialog.dismiss();
                            ConfirmDialog confirmDialog = new ConfirmDialog(SignUpNewActivity.this);
                            confirmDialog.show(error.message);
                        }

                        @Override
                        public void Finish(boolean success) {
                        }
                    });
                }
            }
        }
    }
}

/*
 * Second sign-up step: a form for profile image, user name, nickname, sex, phone country code and
 * number, plus a terms checkbox. The constructor pre-fills the number from the device line when it
 * can. It also loads countries into the code spinner and preselects the one that matches the
 * network or locale country. The Sign Up button checks the checkbox, then the profile fields, and
 * only then calls the listener's signUp. Image picking goes out through the hosting activity, and
 * the result comes back through onActivityResult, which that activity must forward here.
 */
package com.gartavio.core.layout.signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.gartavio.core.GalleryActivity;
import com.gartavio.core.adapter.CountryAdapter;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.repository.CountryStore;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.ValidationHelper;
import com.gartavio.core.layout.customs.ButtonSex;
import com.gartavio.core.layout.signup.listener.SignUpListener;
import com.gartavio.core.models.Country;
import com.gartavio.core.models.bauboxModel.Facebook;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserSignUpView extends LinearLayout implements View.OnClickListener {

    // field

    private ImageView imageView;
    /**
     * Set by setFacebook. When it is not blank, it takes precedence over localImagePath in
     * getImagePath.
     */
    private String facebookImageUrl;
    private String localImagePath;
    private EditText userNameField;
    private EditText nickNameField;

    private ButtonSex sexButton;
    private Spinner telCodeSpinner;

    private EditText telNoField;
    private CheckBox agreeCheckBox;
    /**
     * Spinner positions index straight into this list, both in the selection listener and in the
     * deferred preselection.
     */
    private List<Country> countries = new ArrayList<Country>();
    private CountryAdapter countryAdapter;

    // listener

    private SignUpListener signUpListener;

    // constructor

    public UserSignUpView(Context context) {
        this(context, null);
    }

    public UserSignUpView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserSignUpView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.layout_signup_user, this, true);

        imageView = (ImageView) findViewById(R.id.ivUserImage);
        imageView.setOnClickListener(this);

        Button btnSignUp = (Button) findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(this);

        this.userNameField = (EditText) findViewById(R.id.etUserName);
        this.nickNameField = (EditText) findViewById(R.id.etNickName);
        this.sexButton = (ButtonSex) findViewById(R.id.btnSex);

        this.telCodeSpinner = (Spinner) findViewById(R.id.SPTelCode);
        telNoField = (EditText) findViewById(R.id.etTelNo);
        agreeCheckBox = (CheckBox) findViewById(R.id.cbCheck);

        findViewById(R.id.rlTelCode).setOnClickListener(this);

        // TelNo
        try {
            // The number is cut to its last 10 characters. For example, the 12-character
            // +15551234567 gives substring(2, 12) = 5551234567. A null or shorter number, or any
            // failing call, throws and is swallowed, and the field keeps its inflated text.
            TelephonyManager systemService = (TelephonyManager) getContext().getSystemService(context.TELEPHONY_SERVICE);
            String PhoneNumber = systemService.getLine1Number();
            PhoneNumber = PhoneNumber.substring(PhoneNumber.length() - 10, PhoneNumber.length());
            telNoField.setText(PhoneNumber);
        } catch (Exception ex) {

        }
        // Telcode
        // Spinner に Item をセット
        countries = CountryStore.getCountries();
        countryAdapter = new CountryAdapter(context, R.layout.list_item_tel_code, countries);
        telCodeSpinner.setAdapter(countryAdapter);
        // The tag carries the chosen phone code for getTelCode. It starts as an empty string so
        // that getTelCode has a value before any selection.
        telCodeSpinner.setTag("");

        telCodeSpinner.setSelection(0);

        // 国番号の選択リスナー
        telCodeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Country zone = countries.get(position);
                // Each selection stores the country's phone code in the tag rather than in a
                // field.
                telCodeSpinner.setTag(zone.getP_code());
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // Country
        TelephonyManager telephony = (TelephonyManager) getContext().getSystemService(context.TELEPHONY_SERVICE);
        // The network's country code is preferred; a blank one falls back to the country of the
        // current resource locale.
        String networkCountry = telephony.getNetworkCountryIso();

        if (StringUtils.IsNullOrWhiteSpace(networkCountry)) {
            Locale locale = getContext().getResources().getConfiguration().locale;
            networkCountry = locale.getCountry();
        }

        // Upper-casing applies to both sources before the exact equals against each country's
        // two-letter ISO code.
        networkCountry = networkCountry.toUpperCase();
        LogHelper.writeLog("ILayoutSignUp", "networkCountry ->" + networkCountry);

        // Select country
        int position = 0;
        // Only the first matching country is used, and its selection is posted to run later on the
        // spinner's queue. If no country matches, position 0, set above, stays selected.
        for (Country country : countries) {
            if (networkCountry.equals(country.getIso_code_2())) {
                final int finalPosition = position;
                telCodeSpinner.post(new Runnable() {
                    @Override
                    public void run() {
                        Country zone = countries.get(finalPosition);
                        telCodeSpinner.setSelection(finalPosition);
                        telCodeSpinner.setTag(zone.getP_code());
                    }
                });
                break;
            }
            position++;
        }
    }

    // click listener

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivUserImage:
                Intent intent = new Intent(getContext(), GalleryActivity.class);
                // The request code is the Gallery value, which onActivityResult maps back. The
                // cast requires this view's context to be an Activity.
                intent.putExtra("MODE",0);
                ((Activity)getContext()).startActivityForResult(intent, ActivityType.Gallery.getValue());
                break;
            case R.id.rlTelCode:
                telCodeSpinner.callOnClick();
                break;
            case R.id.btnSignUp:
                // CHECK
                if (!agreeCheckBox.isChecked()) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(getContext());
                    confirmDialog.show(getContext().getString(R.string.error_msg_agree_terms));
                    break;
                }

                // A null or blank result from the helper means the profile passed. The phone code
                // is not part of this check.
                String errorMsg = ValidationHelper.SignUpUserProfile(getContext(),
                        this.getImagePath(),
                        this.getUserName(),
                        this.getNickName(),
                        this.getSex(),
                        this.getTelNo()
                );

                if (!StringUtils.IsNullOrWhiteSpace(errorMsg)) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(getContext());
                    confirmDialog.show(errorMsg);
                    break;
                }

                // SIGNUP
                if (signUpListener != null)
                    signUpListener.signUp();
                break;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are converted to the enum, and only a Gallery result with RESULT_OK
        // changes anything.
        ActivityType activityEnum = ActivityType.ConvertInt(requestCode);
        switch (activityEnum) {
            case Gallery:
                if (resultCode == Activity.RESULT_OK) {
                    this.localImagePath = data.getExtras().getString("PATH");
                    // The image is decoded at the view's current on-screen size, so this depends
                    // on the view having been laid out.
                    int imageWidth = imageView.getWidth();
                    int imageHeight = imageView.getHeight();
                    ImageLoader.setLocalImage(imageView, localImagePath, imageWidth, imageHeight);
                }
                break;
        }
    }

    public String getImagePath() {
        String result;

        // Once a Facebook image URL has been set, a later gallery pick is stored but not returned.
        // With neither set, the result is null.
        if (!StringUtils.IsNullOrWhiteSpace(this.facebookImageUrl))
            result = this.facebookImageUrl;
        else
            result = this.localImagePath;

        return result;
    }

    public String getUserName() {
        return userNameField.getText().toString();
    }

    public String getNickName() {
        return nickNameField.getText().toString();
    }

    public String getTelCode() {
        // Returns the phone code held in the spinner's tag, or an empty string before any
        // selection.
        return telCodeSpinner.getTag().toString();
    }

    public String getTelNo() {
        return telNoField.getText().toString();
    }

    public int getSex() {
        return sexButton.getSelection();
    }

    public void setFacebook(Facebook facebook) {
        this.userNameField.setText(facebook.first_name);
        this.nickNameField.setText(facebook.last_name);
        this.facebookImageUrl = "http://graph.facebook.com/" + facebook.id + "/picture?type=large";

        // Loading is posted to the image view's queue. The size is a fixed 85 dp square converted
        // to pixels, and the default avatar drawable is passed to the loader.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                int width = StringUtils.DpToPixel(getContext(), 85);
                int height = StringUtils.DpToPixel(getContext(), 85);
                ImageLoader.setUserImage(imageView, UserSignUpView.this.facebookImageUrl, R.drawable.ic_img_signin_defaultavatar, width, height);
            }
        });
    }

    /**
     * Without a listener, a fully valid Sign Up tap does nothing.
     */
    public void setSignUpListener(SignUpListener signUpListener) {
        this.signUpListener = signUpListener;
    }
}

/*
 * Screen for editing the signed-in user's account: profile fields, avatar, phone country code,
 * default payment card, address and password. onCreate wires the views, fills the country-code
 * spinner and fetches the profile from the server; showProfile then fills the form and the card
 * and address rows. The gallery, address and card screens return through onActivityResult, which
 * updates the matching fields and views. saveAccount copies the form back into the fetched profile
 * and uploads it with any picked image, and changePassword sends the new password and, on success,
 * stores it in the saved login.
 */
package com.gartavio.core;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import gartavio.library.layout.UserImageView;

import com.gartavio.core.adapter.CountryAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.backend.upload.ImageFileBody;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.helper.ValidationHelper;
import com.gartavio.core.layout.customs.ButtonBirthday;
import com.gartavio.core.layout.customs.ButtonSex;
import com.gartavio.core.models.Country;
import com.gartavio.core.models.accountModel.ChangePassword;
import com.gartavio.core.models.bauboxModel.UserProfile;
import com.gartavio.core.models.braintreeModel.Card;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.repository.CountryStore;
import com.gartavio.core.repository.PaymentStore;
import com.gartavio.lovely.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.client.Response;

public class AccountEditActivity extends AbstractBaseActivity implements View.OnClickListener {
    private UserImageView avatarView;
    private EditText nameEdit;
    private EditText nickNameEdit;
    private EditText birthdayEdit;
    private ButtonSex sexButton;
    private EditText telEdit;
    private DatePickerDialog datePicker;
    /**
     * Day-month-year pattern for the birthday text, built with the device locale; 5 March 1990
     * shows as 05-03-1990.
     */
    private SimpleDateFormat dateFormat;
    private ButtonBirthday birthdayButton;

    private EditText passwordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;

    /**
     * Account fetched in onCreate; null until that call succeeds, and saveAccount refuses to send
     * while it is null. It is edited in place and sent back whole, so fields the form does not
     * show keep their fetched values.
     */
    private UserProfile profile;

    /**
     * Local path of an avatar picked in the gallery; when set, saveAccount attaches the file and
     * puts only its file name in the profile.
     */
    private String imagePath;

    private ImageView cardImage;
    private TextView cardName;

    private TextView addressNameText;
    private TextView addressText;

    /**
     * Stored login read in onCreate; it supplies the email and password sent with the profile, the
     * address shown by loadAddress and the current password checked by changePassword.
     */
    private Login login;
    /**
     * Card currently shown; re-read from the payment store on every resume and replaced by a card
     * returned from the card screen.
     */
    private Card card;

    private Spinner telCodeSpinner;
    private CountryAdapter telCodeAdapter;
    /**
     * Country list behind the spinner; spinner positions index straight into it, so its order must
     * match what the adapter shows.
     */
    private List<Country> countries = new ArrayList<Country>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_edit);

        avatarView = (UserImageView) findViewById(R.id.ivUserImage);
        avatarView.setOnClickListener(this);
        nameEdit = (EditText) findViewById(R.id.etUserName);
        nickNameEdit = (EditText) findViewById(R.id.etNickName);
        birthdayEdit = (EditText) findViewById(R.id.etBirthday);
        sexButton = (ButtonSex) findViewById(R.id.btnSex);
        telEdit = (EditText) findViewById(R.id.etTelNo);
        birthdayButton = (ButtonBirthday) findViewById(R.id.btnBirthday);

        birthdayEdit.setOnClickListener(this);
        // TYPE_NULL keeps the soft keyboard from opening, so the birthday is set only through the
        // date picker opened on click.
        birthdayEdit.setInputType(InputType.TYPE_NULL);

        Locale locale = getResources().getConfiguration().locale;
        dateFormat = new SimpleDateFormat("dd-MM-yyyy", locale);

        Calendar newCalendar = Calendar.getInstance();
        // The picker opens on today's date. Calendar months are zero-based like the picker's, so
        // monthOfYear can be passed to set unchanged before formatting with dateFormat.
        datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                birthdayEdit.setText(dateFormat.format(newDate.getTime()));
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        cardImage = (ImageView) findViewById(R.id.ivCard);
        cardName = (TextView) findViewById(R.id.tvCardName);
        ImageButton ibCard = (ImageButton) findViewById(R.id.ibCard);
        ibCard.setOnClickListener(this);

        addressNameText = (TextView) findViewById(R.id.tvAddressName);
        addressText = (TextView) findViewById(R.id.tvAddressText);

        ImageButton ibAddress = (ImageButton) findViewById(R.id.ibAddress);
        ibAddress.setOnClickListener(this);

        passwordEdit = (EditText) findViewById(R.id.etPassword);
        newPasswordEdit = (EditText) findViewById(R.id.etNewPassword);
        confirmPasswordEdit = (EditText) findViewById(R.id.eConfirmPassword);

        Button btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
        btnChangePassword.setOnClickListener(this);

        /* 전화번호 국가선택 Spinner 입니다.. */
        telCodeSpinner = (Spinner) findViewById(R.id.SPTelCode);
        countries = CountryStore.getCountries();     // countries 리스트에 국가들을 넣는다.

        telCodeAdapter = new CountryAdapter(getApplicationContext(), R.layout.list_item_tel_code_edit, countries);
        telCodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        telCodeSpinner = (Spinner) findViewById(R.id.SPTelCode);
        telCodeSpinner.setAdapter(telCodeAdapter);
        // The tag holds the selected country's phone code and is what saveAccount sends; it starts
        // as an empty string so getTag().toString() has a value before any selection is reported.
        telCodeSpinner.setTag("");
        telCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter was built on.
                Country zone = countries.get(position);
                telCodeSpinner.setTag(zone.getP_code());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        /* 전화번호 리스트와 어댑터 정의 끝 */


        final ProgressDialog processDialog = ProgressDialog.show(this, "",
                getApplicationContext().getString(R.string.progress_Wait), true);
        login = ConfigHelper.getLogin(getApplicationContext());

        ApiClient client = ApiClient.instance();
        // The progress dialog shown above stays up until this request finishes, whether it
        // succeeds or fails.
        client.getAccount(new ApiCallback<UserProfile>() {
            @Override
            public void Success(UserProfile obj, Response response) {
                profile = obj;
                showProfile();
            }

            @Override
            public void Finish(boolean success) {
                processDialog.dismiss();
            }

            @Override
            public void Failure(ApiError error) {
                // Without a profile the screen cannot save, so confirming the error closes it.
                ConfirmDialog dialog = new ConfirmDialog(AccountEditActivity.this);
                dialog.show(error.message);
                dialog.setConfirmListener(new ConfirmListenerAdapter() {
                    @Override
                    public void confirm() {
                        AccountEditActivity.this.finish();
                    }
                });
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Card and address are re-read on each resume so changes made in other screens show up;
        // showProfile loads them again once the profile arrives.
        loadCard();
        loadAddress();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
        }

        return result;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes map back to ActivityType, the same values passed to startActivityForResult
        // in onClick.
        ActivityType activityEnum = ActivityType.ConvertInt(requestCode);
        switch (activityEnum) {
            case Gallery:
                if (resultCode == Activity.RESULT_OK) {
                    // The gallery returns the chosen file in the PATH extra; the preview is
                    // decoded at the avatar view's current size.
                    imagePath = data.getExtras().getString("PATH");

                    int imageWidth = avatarView.getWidth();
                    int imageHeight = avatarView.getHeight();

                    ImageLoader.setLocalImage(avatarView, imagePath, imageWidth, imageHeight);
                }

                break;

            case AddressInfo:
                if (resultCode == Activity.RESULT_OK) {
                    String addressName = data.getStringExtra("ADDRESS_NAME");
                    addressNameText.setText(addressName);
                    String addressText = data.getStringExtra("ADDRESS_TEXT");
                    this.addressText.setText(addressText);
                }

                break;

            case BraintreeCardInfo:
                if (resultCode == Activity.RESULT_OK) {
                    // The card screen returns the card as JSON text, parsed with the app's Gson
                    // setup and shown at once.
                    com.google.gson.Gson gson = StringUtils.CreateGsonBuilder();
                    String strCard = data.getStringExtra("braintree_card_info");
                    card = gson.fromJson(strCard, Card.class);
                    showCard(card);
                }

                break;
        }
    }

    /*===================================================
	 * OnClick interface
	===================================================*/

    @Override
    public void onClick(View v) {
        // Each case is a view registered in onCreate; results of the three screens launched here
        // come back in onActivityResult.
        switch (v.getId()) {
            case R.id.etBirthday:
                datePicker.show();
                break;

            case R.id.ibAddress: {
                Intent intent = new Intent(getApplicationContext(), AddressInfoActivity.class);
                startActivityForResult(intent, ActivityType.AddressInfo.getValue());
                break;
            }

            case R.id.ibCard: {
                Intent intent = new Intent(getApplicationContext(), BraintreeCardInfoActivity.class);
                startActivityForResult(intent, ActivityType.BraintreeCardInfo.getValue());
                break;
            }

            case R.id.ivUserImage: {
                Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
                intent.putExtra("MODE", 0);
                startActivityForResult(intent, ActivityType.Gallery.getValue());
                break;
            }

            case R.id.btnSave: {
                saveAccount();
                break;
            }

            case R.id.btnChangePassword: {
                changePassword();
                break;
            }
        }
    }

    /*===================================================
     * inner functions
    ===================================================*/

    private void showProfile() {
        // Posted to the view so it runs on the UI thread after the view is laid out; the avatar is
        // loaded from the image for the profile email at an 85 dp square, with the default avatar
        // as fallback.
        avatarView.post(new Runnable() {
            @Override
            public void run() {
                int imageSize = StringUtils.DpToPixel(getApplicationContext(), 85);
                ImageLoader.setUserImage(avatarView, ConfigHelper.getUserImage(profile.Email), R.drawable.ic_img_signin_defaultavatar, imageSize, imageSize);
            }
        });

        nameEdit.setText(profile.Name);
        nickNameEdit.setText(profile.NickName);
        birthdayEdit.setText(profile.Birthday);
        sexButton.setSelection(profile.Sex);
        telEdit.setText(profile.TelNo);

        // With no match the spinner keeps its current position; if several countries share the
        // code, the last one wins because the loop does not stop early.
        int index = 0;
        for (Country country : countries) {       // 계정의 국가코드를 찾기 위해 서버에서 가져온 국가코드와 현재 폰에 저장된 국가코드를 비교한다.
            if (country.getP_code() != null && country.getP_code().equals(profile.p_code)) {
                telCodeSpinner.setSelection(index);
            }
            index++;
        }

        loadCard();
        loadAddress();

        LinearLayout llChangePassword = (LinearLayout) findViewById(R.id.llChangePassword);
        // FACEBOOK accounts get no password-change section.
        if (profile.ProviderType.equals("FACEBOOK")) {
            llChangePassword.setVisibility(View.GONE);
        }
    }

    private void loadCard() {
        card = PaymentStore.getDefaultCard();
        showCard(card);
    }

    private void loadAddress() {
        // A null or blank address text is shown as an empty string; the address name is shown as
        // stored.
        String addressText = login.address_text;
        if (StringUtils.IsNullOrWhiteSpace(login.address_text)) {
            addressText = "";
        }

        addressNameText.setText(login.address_name);
        this.addressText.setText(addressText);
    }

    private void showCard(Card card) {
        // setCardInfo returns a drawable id for the card, or -1 when there is nothing to show, in
        // which case the image is hidden and the name cleared.
        int cardImage = Card.setCardInfo(card);
        if (cardImage == -1) {
            this.cardImage.setVisibility(View.GONE);
            this.cardImage.setImageResource(R.drawable.card_blank);
            cardName.setText("");
        } else {
            this.cardImage.setVisibility(View.VISIBLE);
            this.cardImage.setImageResource(cardImage);
            cardName.setText(card.getLast());
        }
    }

    private void saveAccount() {
        // A non-blank result is the validation message to show; a blank one means the fields
        // passed.
        String errorMsg = ValidationHelper.SignUpUserProfile(getApplicationContext(),
                "",
                nameEdit.getText().toString(),
                nickNameEdit.getText().toString(),
                sexButton.getSelection(),
                telEdit.getText().toString());

        if (!StringUtils.IsNullOrWhiteSpace(errorMsg)) {
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.show(errorMsg);
        } else if (profile == null) {
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.show(getString(R.string.progress_Wait));
        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_Wait), true);

            Map<String, ImageFileBody> files = new HashMap<String, ImageFileBody>();
            // The picked image is keyed by its own path in the upload map.
            if (!StringUtils.IsNullOrWhiteSpace(imagePath)) {
                files.put(imagePath, new ImageFileBody(imagePath));
            }

            // Every form field overwrites the fetched profile; the email and password come from
            // the stored login, not the form.
            profile.Email = login.email;
            profile.Name = nameEdit.getText().toString();
            profile.NickName = nickNameEdit.getText().toString();
            profile.Birthday = birthdayEdit.getText().toString();
            profile.Sex = sexButton.getSelection();
            profile.p_code = telCodeSpinner.getTag().toString();
            profile.TelNo = telEdit.getText().toString();

            if (!StringUtils.IsNullOrWhiteSpace(imagePath)) {
                File file = new File(imagePath);
                // Only the file name goes in the profile; the file itself travels in files.
                profile.ImagePath = file.getName();
            }

            profile.Password = login.password;

            ApiClient client = ApiClient.instance();
            client.setAccount(profile, files, new ApiCallback<Void>() {
                @Override
                public void Success(Void obj, Response response) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(AccountEditActivity.this);
                    confirmDialog.show(getString(R.string.confirm_saved));
                    // Both image caches are cleared so later loads fetch the new avatar instead of
                    // the cached one.
                    ImageLoader.clearMemoryCache();
                    ImageLoader.clearCache();
                    // RESULT_OK tells the calling screen that the account changed; this screen
                    // stays open.
                    setResult(RESULT_OK);
                }

                @Override
                public void Failure(ApiError error) {
                    LogHelper.showTest(getApplicationContext(), error.message);
                }

                @Override
                public void Finish(boolean success) {
                    progressDialog.dismiss();
                }
            });
        }
    }

    private void changePassword() {
        // Validation gets the stored password to compare with what was typed; a non-blank return
        // is the message to show.
        String message = ValidationHelper.ChangePasswordCheck(getApplicationContext(),
                login.password,
                passwordEdit.getText().toString(),
                newPasswordEdit.getText().toString(),
                confirmPasswordEdit.getText().toString());

        if (!StringUtils.IsNullOrWhiteSpace(message)) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.show(message);
        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_Wait), true);

            ChangePassword changePassword = new ChangePassword();
            // Only the new password and its confirmation are sent.
            changePassword.password = newPasswordEdit.getText().toString();
            changePassword.confirm = confirmPasswordEdit.getText().toString();

            ApiClient client = ApiClient.instance();
            client.setChangePassword(changePassword, new ApiCallback<Void>() {
                @Override
                public void Success(Void obj, Response response) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(AccountEditActivity.this);
                    confirmDialog.show(getString(R.string.confirm_saved));
                    // The saved login is updated so later saves and password checks use the new
                    // password.
                    login.password = newPasswordEdit.getText().toString();
                    ConfigHelper.setLogin(getApplicationContext(), login);
                }

                @Override
                public void Failure(ApiError error) {
                    LogHelper.showTest(getApplicationContext(), error.message);
                }

                @Override
                public void Finish(boolean success) {
                    progressDialog.dismiss();
                }
            });
        }
    }
}

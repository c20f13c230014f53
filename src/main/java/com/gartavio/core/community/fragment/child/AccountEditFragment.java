/*
 * Shows and edits the signed-in user's account. onCreateView wires the controls, then fetches the
 * profile from the server and fills the form once it arrives. Picked images, cards and addresses
 * come back from other activities through onActivityResult, as does the phone verification result,
 * which goes into the form and to the server. Saving uploads the edited profile, logs in again
 * with the stored credentials and caches the new login; password changes use a separate request.
 * The cached login in the login field feeds the phone, address, sex, save and password paths, and
 * both save and password change rewrite it.
 */
package com.gartavio.core.community.fragment.child;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartavio.core.AddressInfoActivity;
import com.gartavio.core.BraintreeCardInfoActivity;
import com.gartavio.core.GalleryActivity;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.backend.upload.ImageFileBody;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.LoginHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.helper.ValidationHelper;
import com.gartavio.core.layout.customs.ButtonSex;
import com.gartavio.core.models.accountModel.ChangePassword;
import com.gartavio.core.models.bauboxModel.UserProfile;
import com.gartavio.core.models.braintreeModel.Card;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.repository.PaymentStore;
import com.gartavio.lovely.R;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit.client.Response;

/**
 * Handles every click in onClick by switching on the view id.
 */
public class AccountEditFragment extends CommunityBaseFragment implements View.OnClickListener {


    /**
     * Kept so bindProfile can find the password section after the profile arrives, well after
     * onCreateView returns.
     */
    private View rootView;

    private CircleImageView userImage;          //  유저 이미지
    private EditText userIdField;               // 아이디
    private EditText userNameField;             //  유저 이름
    private EditText nickNameField;             //  닉네임
    private EditText birthdayField;             //  생일
    private ButtonSex sexSelector;              //  성별
    private DatePickerDialog datePickerDialog;  //  생일 선택기
    /**
     * Uses the device locale with the fixed pattern yyyy-MM-dd; the picker callback writes the
     * field with it and the field text is saved as is.
     */
    private SimpleDateFormat dateFormat;        //  생일 선택기 포맷
    private EditText passwordField;             //  비밀번호
    private EditText newPasswordField;          //  신규 비밀번호
    private EditText confirmPasswordField;      //  비밀번호 확인
    private TextView phoneCodeText;             //  국가 번호
    private TextView phoneText;                 //  전화번호

    private ImageView cardImage;                //  결제 카드 이미지
    private TextView cardNameText;              //  카드 종류
    private TextView addressNameText;            //  주소 이름
    private TextView addressText;                //  주소


    /**
     * Null until getAccount succeeds; saveAccount checks for null and shows a wait message instead
     * of sending.
     */
    private UserProfile userProfile;            //  사용자 프로파일
    /**
     * Set only when the gallery returns RESULT_OK; while it is blank, saveAccount uploads no file
     * and leaves ImagePath unchanged.
     */
    private String imagePath;                   //  변경된 사용자 이미지
    /**
     * Read from ConfigHelper before the profile request, because bindProfile uses its sex and
     * address fields; replaced after a successful save and updated after a password change.
     */
    private Login login;                        //  로그인 정보
    /**
     * Starts as the PaymentStore default card and is replaced by the card screen's result; here it
     * is only displayed.
     */
    private Card card;                          //  신용카드 정보



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_account_edit, container, false);

        setToolbarTitle(rootView, R.string.fragment_account_edit_title);

        userImage = (CircleImageView) rootView.findViewById(R.id.ivUserImage);
        userImage.setOnClickListener(this);

        userIdField = (EditText) rootView.findViewById(R.id.etUserId);
        userNameField = (EditText) rootView.findViewById(R.id.etUserName);
        nickNameField = (EditText) rootView.findViewById(R.id.etNickName);
        birthdayField = (EditText) rootView.findViewById(R.id.etBirthday);
        sexSelector = (ButtonSex) rootView.findViewById(R.id.btnSex);

        birthdayField.setOnClickListener(this);
        // With TYPE_NULL no keyboard opens, so the birthday changes only through the date picker
        // opened on click.
        birthdayField.setInputType(InputType.TYPE_NULL);

        Locale locale = getResources().getConfiguration().locale;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
        // The picker starts on today's date, not on the stored birthday.
        final Calendar newCalendar = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // monthOfYear is zero-based like Calendar's month, so it passes straight through;
                // year 1990, month 0, day 5 is written as 1990-01-05.
                newDate.set(year, monthOfYear, dayOfMonth);
                birthdayField.setText(dateFormat.format(newDate.getTime()));
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        Button btnSave = (Button) rootView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        cardImage = (ImageView) rootView.findViewById(R.id.ivCard);
        cardNameText = (TextView) rootView.findViewById(R.id.tvCardName);
        ImageButton ibCard = (ImageButton) rootView.findViewById(R.id.ibCard);
        ibCard.setOnClickListener(this);

        addressNameText = (TextView) rootView.findViewById(R.id.tvAddressName);
        addressText = (TextView) rootView.findViewById(R.id.tvAddressText);
        ImageButton ibAddress = (ImageButton) rootView.findViewById(R.id.ibAddress);
        ibAddress.setOnClickListener(this);

        passwordField = (EditText) rootView.findViewById(R.id.etPassword);
        newPasswordField = (EditText) rootView.findViewById(R.id.etNewPassword);
        confirmPasswordField = (EditText) rootView.findViewById(R.id.eConfirmPassword);
        Button btnChangePassword = (Button) rootView.findViewById(R.id.btnChangePassword);
        btnChangePassword.setOnClickListener(this);

        rootView.findViewById(R.id.llPhone).setOnClickListener(this);
        phoneCodeText = (TextView) rootView.findViewById(R.id.tvPCode);
        phoneText = (TextView) rootView.findViewById(R.id.tvPhone);

        // Blocks the screen while the profile loads; Finish dismisses it.
        ProgressDialog processDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.progress_Wait), true);
        // Must be set before the request, since the Success callback runs bindProfile, which reads
        // login.
        login = ConfigHelper.getLogin(getActivity());
        ApiClient client = ApiClient.instance();
        client.getAccount(new ApiCallback<UserProfile>() {
            @Override
            public void Success(UserProfile userProfile, Response response) {
                AccountEditFragment.this.userProfile = userProfile;
                // The form is filled only on success; after a failure the fields stay empty and
                // userProfile stays null.
                bindProfile();
            }

            @Override
            public void Finish(boolean success) {
                processDialog.dismiss();
            }

            @Override
            public void Failure(ApiError error) {
                ConfirmDialog dialog = new ConfirmDialog(getActivity());
                dialog.show(error.message);
                // The listener does nothing, so the dialog only reports the error and the screen
                // stays open.
                dialog.setConfirmListener(new ConfirmListenerAdapter() {
                    @Override
                    public void confirm() {
                    }
                });
            }
        });

        return rootView;
    }

    @Override
    public void activate() {
        super.activate();
    }

    @Override
    public void deactivate () {
        super.deactivate();
    }

    @Override
    public boolean onBackPressed() {
        onBackEvent();
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.etBirthday:
                datePickerDialog.show();
                break;
            case R.id.ivUserImage: {
                Intent intent = new Intent(getActivity(), GalleryActivity.class);
                intent.putExtra("MODE", 0);
                // The request code comes from ActivityType, so onActivityResult can map it back
                // with ConvertInt.
                startActivityForResult(intent, ActivityType.Gallery.getValue());
                break;
            }
            case R.id.btnSave:
                saveAccount();
                // The host activity's result is set to OK once save is tapped, whatever the
                // validation or server outcome, because saveAccount returns before its request
                // completes.
                getActivity().setResult(Activity.RESULT_OK);
                break;
            case R.id.ibCard: {
                Intent intent = new Intent(getActivity(), BraintreeCardInfoActivity.class);
                startActivityForResult(intent, ActivityType.BraintreeCardInfo.getValue());
                break;
            }
            case R.id.ibAddress: {
                Intent intent = new Intent(getActivity(), AddressInfoActivity.class);
                startActivityForResult(intent, ActivityType.AddressInfo.getValue());
                break;
            }
            case R.id.btnChangePassword:
                changePassword();
                break;
            case R.id.llPhone:
                // A phone that is already verified needs a yes on the re-auth dialog before
                // verification starts again; otherwise verification starts at once.
                if( login.phone_verified == true ) {
                    final ConfirmDialog dialog = new ConfirmDialog(getActivity());
                    dialog.show(getString(R.string.dialog_cell_re_auth), getString(R.string.dialog_yes), getString(R.string.dialog_no), true);
                    dialog.setConfirmListener(new ConfirmListenerAdapter() {
                        @Override
                        public void confirm() {
                            LoginHelper.verifyPhone(getActivity());
                        }
                    });
                }
                else {
                    LoginHelper.verifyPhone(getActivity());
                }
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        LogHelper.writeLogInfo("AccountEditFragment", "onActivityResult " + requestCode + ", " + resultCode);

        // Maps the request code back to the enum; the switch reacts only to Gallery,
        // BraintreeCardInfo and AddressInfo.
        ActivityType activityEnum = ActivityType.ConvertInt(requestCode);
        switch (activityEnum) {
            case Gallery: {
                if( resultCode == Activity.RESULT_OK ) {
                    // The path is kept for saveAccount and the new image is previewed at the
                    // view's current size.
                    imagePath = data.getExtras().getString("PATH");

                    int imageWidth = userImage.getWidth();
                    int imageHeight = userImage.getHeight();
                    ImageLoader.setLocalImage(userImage, imagePath, imageWidth, imageHeight );
                }
                break;
            }
            case BraintreeCardInfo: {
                if( resultCode == Activity.RESULT_OK ) {
                    // The card arrives as JSON under "braintree_card_info" and is parsed with the
                    // project's Gson builder.
                    Gson gson = StringUtils.CreateGsonBuilder();
                    String strCard = data.getStringExtra("braintree_card_info");
                    card = gson.fromJson(strCard, Card.class);
                    bindCard(card);
                }
                break;
            }
            case AddressInfo: {
                if( resultCode == Activity.RESULT_OK ) {
                    String addressName = data.getStringExtra("ADDRESS_NAME");
                    addressNameText.setText(addressName);
                    String addressText = data.getStringExtra("ADDRESS_TEXT");
                    // The local String shadows the field, so the TextView is reached through this.
                    this.addressText.setText(addressText);
                }
                break;
            }
        }

        // Checked after the switch and apart from it, against LoginHelper's own request code.
        if (requestCode == LoginHelper.APP_FB_ACCOUNT_KIT_REQUEST_CODE) { // confirm that this response matches your request
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");

            // Order matters: an error wins over cancellation, and the current account is fetched
            // only when neither occurred and a token exists.
            if (loginResult.getError() != null) {
                Toast.makeText(getContext(), loginResult.getError().getErrorType().getMessage(), Toast.LENGTH_LONG).show();
            } else if (loginResult.wasCancelled()) {
                Toast.makeText(getContext(), R.string.dialog_cancel_user, Toast.LENGTH_LONG).show();
            } else if (loginResult.getAccessToken() != null) {
                AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                    @Override
                    public void onSuccess(final Account account) {
                        String accountKitId = account.getId();
                        String email = account.getEmail();
                        LogHelper.writeLogInfo("AccountEditFragment", accountKitId);
                        LogHelper.writeLogInfo("AccountEditFragment", email);

                        PhoneNumber phoneNumber = account.getPhoneNumber();
                        if( phoneNumber != null ) {
                            // The country code gets a leading plus, so 82 is shown as +82.
                            phoneCodeText.setText("+" + phoneNumber.getCountryCode());
                            phoneText.setText(phoneNumber.getPhoneNumber());
                            // The form shows the new number before the server call; the saved
                            // toast appears only on success.
                            LoginHelper.verifiedPhone(getActivity(), phoneNumber, new ApiCallback<Void>() {
                                @Override
                                public void Success(Void aVoid, Response response) {
                                    Toast.makeText(getActivity(), R.string.confirm_saved, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(final AccountKitError error) {
                        Toast.makeText(getContext(), error.getDetailErrorCode() + ":" + error.getUserFacingMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private void bindProfile() {

        // Posted so it runs once the view has been laid out; the image is loaded at a fixed 85 dp
        // converted to pixels, from an address ConfigHelper derives from the profile's Email.
        userImage.post(new Runnable() {
            @Override
            public void run() {
                int imageSize = StringUtils.DpToPixel(getActivity(), 85);
                ImageLoader.setUserImage(userImage, ConfigHelper.getUserImage(userProfile.Email), R.drawable.ic_img_signin_defaultavatar, imageSize, imageSize);
            }
        });

        // The user id comes from a fresh read of the stored login, and the sex comes from the
        // login rather than from the profile.
        userIdField.setText(ConfigHelper.getLogin(getContext()).customer_id);
        userNameField.setText(userProfile.Name);
        nickNameField.setText(userProfile.NickName);
        birthdayField.setText(userProfile.Birthday);
        sexSelector.setSelection(login.sex);
        phoneCodeText.setText(userProfile.p_code);
        phoneText.setText(userProfile.TelNo);

        // Both are rebound on each profile load, so a card picked earlier is replaced by the
        // PaymentStore default.
        loadDefaultCard();
        bindAddress();

        LinearLayout llChangePassword = (LinearLayout) rootView.findViewById(R.id.llChangePassword);
        // A blank provider type leaves the password section visible; otherwise the section is
        // hidden when the upper-cased type matches one of the three listed names.
        if (!StringUtils.IsNullOrWhiteSpace(userProfile.ProviderType)) {
            if (userProfile.ProviderType.toUpperCase().equals("FACEBOOK") || userProfile.ProviderType.toUpperCase().equals("GOOGLE")
                    || userProfile.ProviderType.toUpperCase().equals("KAKAO")) {
                llChangePassword.setVisibility(View.GONE);
            }
        }
    }

    private void loadDefaultCard() {
        card = PaymentStore.getDefaultCard();
        bindCard(card);
    }

    private void bindAddress() {

        // A blank address text is shown as an empty string, while the address name is shown as
        // stored.
        String addressText = login.address_text;
        if (StringUtils.IsNullOrWhiteSpace(login.address_text)) {
            addressText = "";
        }

        addressNameText.setText(login.address_name);
        this.addressText.setText(addressText);
    }

    private void bindCard(Card card) {
        // setCardInfo returns a drawable id, or -1 when there is no image to show; in that case
        // the image is hidden and the name cleared, otherwise the image and card.getLast() are
        // shown.
        int cardImage = Card.setCardInfo(card);
        if( cardImage == -1 ) {
            this.cardImage.setVisibility(View.GONE);
            this.cardImage.setImageResource(R.drawable.card_blank);
            cardNameText.setText("");
        }
        else {
            this.cardImage.setVisibility(View.VISIBLE);
            this.cardImage.setImageResource(cardImage);
            cardNameText.setText(card.getLast());
        }

    }


    private void saveAccount() {

        // The first argument is passed as an empty string; a non-blank result is the error text,
        // and it stops the save.
        String errorMsg = ValidationHelper.SignUpUserProfile(getActivity(), "",
                userNameField.getText().toString(),
                nickNameField.getText().toString(),
                sexSelector.getSelection(),
                phoneText.getText().toString() );
        if (!StringUtils.IsNullOrWhiteSpace(errorMsg)) {
            ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
            confirmDialog.show(errorMsg);
        }
        else if (userProfile == null) {
            ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
            confirmDialog.show(getString(R.string.progress_Wait));
        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_Wait), true);

            // Keyed by the local path; the map stays empty when no new image was picked.
            Map<String, ImageFileBody> files = new HashMap<String, ImageFileBody>();
            if (!StringUtils.IsNullOrWhiteSpace(imagePath)) {
                ImageFileBody body = new ImageFileBody(imagePath);
                files.put(imagePath, body);
            }

            // Form values are written into the fetched profile object, so fields that are not on
            // the form keep their server values.
            userProfile.Email = login.email;
            userProfile.Name = userNameField.getText().toString();
            userProfile.NickName = nickNameField.getText().toString();
            userProfile.Birthday = birthdayField.getText().toString();
            userProfile.Sex = sexSelector.getSelection();
            userProfile.p_code = phoneCodeText.getText().toString();
            userProfile.TelNo = phoneText.getText().toString();

            if (!StringUtils.IsNullOrWhiteSpace(imagePath)) {
                File file = new File(imagePath);
                // Only the file name goes in ImagePath; the file itself goes through the files
                // map.
                userProfile.ImagePath = file.getName();
            }

            // The stored password is sent with the profile.
            userProfile.Password = login.password;

            final ApiClient client = ApiClient.instance();
            client.setAccountForVendor(userProfile, files, new ApiCallback<Void>() {
                @Override
                public void Success(Void aVoid, Response response) {
                    // After the profile is saved, logs in again with the cached login to get fresh
                    // data; the response's email and password are overwritten with the cached ones
                    // before it is stored and read back.
                    client.login(login, new ApiCallback<Login>() {
                        @Override
                        public void Success(Login login, Response response) {
                            login.email = AccountEditFragment.this.login.email;
                            login.password = AccountEditFragment.this.login.password;
                            ConfigHelper.setLogin(getContext(), login);
                            AccountEditFragment.this.login = ConfigHelper.getLogin(getContext());
                        }

                        // Shows the saved message without checking success, clears both image
                        // caches so the new avatar is fetched again, and dismisses the progress
                        // dialog.
                        @Override
                        public void Finish(boolean success) {
                            ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                            confirmDialog.show(getString(R.string.confirm_saved));
                            ImageLoader.clearMemoryCache();
                            ImageLoader.clearCache();
                            progressDialog.dismiss();
                        }
                    });

                }

                @Override
                public void Failure(ApiError error) {
                    // The outer Finish is empty, so the progress dialog is dismissed here on
                    // failure and in the re-login Finish on success.
                    LogHelper.showTest(getActivity(), error.message);
                    progressDialog.dismiss();
                }

                @Override
                public void Finish(boolean success) {

                }
            });
        }

    }

    private void changePassword() {

        // Validation gets the stored password along with the three fields; a non-blank message
        // stops the request.
        String message = ValidationHelper.ChangePasswordCheck(getActivity(), login.password,
                passwordField.getText().toString(),
                newPasswordField.getText().toString(),
                confirmPasswordField.getText().toString());

        if (!StringUtils.IsNullOrWhiteSpace(message)) {
            ConfirmDialog dialog = new ConfirmDialog(getActivity());
            dialog.show(message);
        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_Wait), true);
            // Only the new password and its confirmation are sent; the current password is not
            // part of the request.
            ChangePassword changePassword = new ChangePassword();
            changePassword.password = newPasswordField.getText().toString();
            changePassword.confirm = confirmPasswordField.getText().toString();

            ApiClient client = ApiClient.instance();
            client.setChangePassword(changePassword, new ApiCallback<Void>() {
                @Override
                public void Success(Void aVoid, Response response) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                    confirmDialog.show(getString(R.string.confirm_saved));
                    // The cached login keeps the new password, so later saves and re-logins send
                    // it.
                    login.password = newPasswordField.getText().toString();
                    ConfigHelper.setLogin(getContext(), login);
                }

                @Override
                public void Failure(ApiError error) {
                    LogHelper.showTest(getContext(), error.message);
                }

                @Override
                public void Finish(boolean success) {
                    progressDialog.dismiss();
                }
            });
        }
    }
}

/*
 * Runs account registration in a swipe-disabled pager. Email sign-up shows an email form page and
 * then a profile page, while Facebook sign-up shows only the profile page, prefilled from a
 * Facebook profile passed as JSON in the intent. The page views call back through SignUpListener:
 * next() advances the pager and signUp() registers the account, then logs in with the same
 * credentials, stores the login, returns RESULT_OK and finishes. Every finish, including a cancel,
 * also refreshes the vendor-follow id list in VendorFollowRepository.
 */
package com.gartavio.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import gartavio.library.layout.GartavioViewPager;
import gartavio.library.layout.CirclePageIndicator;
import gartavio.library.utility.DeviceInfo;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.backend.upload.ImageFileBody;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.enums.AuthType;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.layout.signup.EmailSignUpView;
import com.gartavio.core.layout.signup.UserSignUpView;
import com.gartavio.core.layout.signup.listener.SignUpListener;
import com.gartavio.core.models.bauboxModel.Facebook;
import com.gartavio.core.models.bauboxModel.Register;
import com.gartavio.core.models.bauboxModel.UserProfile;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.models.vendorModel.VendorFollow;
import com.gartavio.core.repository.VendorFollowRepository;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.client.Response;

public class SignUpActivity extends Activity implements View.OnClickListener, SignUpListener {
    public static final String AUTH_TOKEN = "AUTH_TOKEN";
    public static final String AUTH_TYPE = "AUTH_TYPE";

    /**
     * Decided once from the AUTH_TYPE extra. It drives the page count, which page comes first and
     * where the email, password and provider key are taken from.
     */
    private AuthType authType;
    private String authToken;

    /**
     * Set only in the Facebook flow; its email and id stand in for the form's email and password.
     */
    private Facebook facebookProfile;

    private GartavioViewPager viewPager;
    private SignUpPagerAdapter pagerAdapter;

    /**
     * Both page views are created lazily in instantiateItem, and signUp and onActivityResult read
     * them through these fields.
     */
    private EmailSignUpView formLayout;
    private UserSignUpView profileLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.activity_up_in, R.anim.activity_scale_exit);
        DeviceInfo.setFullScreen(this, true);
        setContentView(R.layout.activity_signup);

        Intent intent = getIntent();

        String data = intent.getStringExtra(AUTH_TYPE);
        authType = AuthType.ConvertString(data);
        if(authType == AuthType.FACEBOOK){
            authToken = intent.getStringExtra(AUTH_TOKEN);
            String facebookJson = intent.getStringExtra("Facebook");

            // the profile id doubles as the password, so the JSON is not logged
            LogHelper.writeLogDebug("SignUpActivity", "Facebook profile received");

            Gson gson = StringUtils.CreateGsonBuilder();
            facebookProfile = gson.fromJson(facebookJson, Facebook.class);
        }

        // Init view pager adapter
        pagerAdapter = new SignUpPagerAdapter();

        viewPager = (GartavioViewPager) findViewById(R.id.vpSignUp);
        // Swiping is disabled, so pages change only through next().
        viewPager.setPagingDisabled();
        viewPager.setAdapter(pagerAdapter);
        // Keeping all pages alive creates both views up front, so formLayout and profileLayout are
        // non-null by the time signUp or onActivityResult reads them.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());

        // Init indicator
        CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consuming every touch keeps the indicator display-only, so tapping it cannot
                // change the page.
                return true;
            }
        });
        mIndicator.setViewPager(viewPager);

        LinearLayout llOutside = (LinearLayout) findViewById(R.id.llOutside);
        llOutside.setOnClickListener(this);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_scale_enter, R.anim.activity_down_out);
        // Runs on every finish, successful or cancelled. A failure stores an empty list, so the
        // repository never keeps a stale follow list.
        ApiClient.instance().getVendorFollowIdList(new ApiCallback<List<VendorFollow>>() {
            @Override
            public void Success(List<VendorFollow> vendorFollows, Response response) {
                VendorFollowRepository.getInstance().setVendorFollows(vendorFollows);
            }

            @Override
            public void Failure(ApiCallback.ApiError error) {
                VendorFollowRepository.getInstance().setVendorFollows(new ArrayList<VendorFollow>());
            }

            @Override
            public void Finish(boolean success) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results, such as a picked profile image, are forwarded to the profile view, which must
        // already exist.
        profileLayout.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }

        return false;
    }

    @Override
    public void next() {
        // On the last page this asks for an index past the end, which ViewPager clamps, so it
        // stays on the last page.
        int page = viewPager.getCurrentItem() + 1;

        viewPager.setCurrentItem(page);
    }

    @Override
    public void signUp() {
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_checking_duplicate_join), true);

        Map<String, ImageFileBody> files = new HashMap<String, ImageFileBody>();
        // Only a non-Facebook sign-up with a chosen image uploads a file, keyed by its full local
        // path.
        if(authType != AuthType.FACEBOOK && !StringUtils.IsNullOrWhiteSpace(profileLayout.getImagePath()))files.put(profileLayout.getImagePath(), new ImageFileBody(profileLayout.getImagePath()));

        String email = authType != AuthType.FACEBOOK ? formLayout.getEmail() : facebookProfile.email;
        String password = authType != AuthType.FACEBOOK ? formLayout.getPassword() : facebookProfile.id;

        final Register register = new Register();
        register.Email = email;
        register.Password = password;
        register.ConfirmPassword = password;

        UserProfile userProfile = new UserProfile();
        userProfile.ProviderType = authType.name();
        // The provider key is the Facebook id for Facebook sign-up and empty for email sign-up.
        userProfile.ProviderKey = authType == AuthType.FACEBOOK ? facebookProfile.id : "";
        userProfile.Email = email;
        userProfile.Name = profileLayout.getUserName();
        userProfile.NickName = profileLayout.getNickName();
        userProfile.p_code = profileLayout.getTelCode();
        userProfile.TelNo = profileLayout.getTelNo();
        userProfile.Sex = profileLayout.getSex();

        if(authType != AuthType.FACEBOOK && !StringUtils.IsNullOrWhiteSpace(profileLayout.getImagePath())) {
            File file = new File(profileLayout.getImagePath());
            // Only the file's name is sent in the profile; the file itself goes in the files map.
            userProfile.ImagePath = file.getName();
        }

        ApiClient client = ApiClient.instance();
        // The vendor registration endpoint is used when the configured main screen is
        // MainType2Activity; otherwise registerEx is used. Both continue into login on success.
        if(ConfigHelper.getMainType() == MainType2Activity.class) {
            client.registerForVendor(register, userProfile, files, new ApiCallback<Void>() {
                @Override
                public void Success(Void aVoid, Response response) {
                    // Reuses the open progress dialog, so it is dismissed both by this call's
                    // Finish and by the login request's Finish.
                    login(progressDialog, register.Email, register.Password);
                }

                @Override
                public void Failure(ApiCallback.ApiError error) {
                    ConfirmDialog dialog = new ConfirmDialog(SignUpActivity.this);
                    dialog.show(error.message);
                }

                @Override
                public void Finish(boolean success) {
                    progressDialog.dismiss();
                }
            });
        }else {
            client.registerEx(register, userProfile, files, new ApiCallback<Void>() {
                @Override
                public void Success(Void aVoid, Response response) {
                    login(progressDialog, register.Email, register.Password);
                }

                @Override
                public void Failure(ApiCallback.ApiError error) {
                    ConfirmDialog dialog = new ConfirmDialog(SignUpActivity.this);
                    dialog.show(error.message);
                }

                @Override
                public void Finish(boolean success) {
                    progressDialog.dismiss();
                }
            });
        }
    }

    private void login(final ProgressDialog progressDialog, final String email, final String password)
    {
        //Login
        Login sendLogin = new Login();
        sendLogin.email = email;
        sendLogin.password = password;

        ApiClient client = ApiClient.instance();
        client.login(sendLogin, new ApiCallback<Login>() {
            @Override
            public void Success(Login login, Response response) {
                //Save login information
                login.email = email;
                // The returned Login is stored together with the credentials just used, so
                // ConfigHelper holds email and password for later logins.
                login.password = password;
                ConfigHelper.setLogin(SignUpActivity.this, login);
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void Failure(ApiCallback.ApiError error) {
                ConfirmDialog dialog = new ConfirmDialog(SignUpActivity.this);
                dialog.show(error.message);
            }

            @Override
            public void Finish(boolean success) {
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.llOutside:
                // Page 1 exists only in the email flow, so confirmation is asked only on its
                // profile page. On every other page, including the single Facebook page, tapping
                // outside closes at once.
                if(viewPager.getCurrentItem() == 1) {
                    ConfirmDialog dialog = new ConfirmDialog(this);
                    dialog.show("Are you sure you want to cancel?", getString(R.string.dialog_yes), getString(R.string.dialog_no), true);
                    dialog.setConfirmListener(new ConfirmListenerAdapter() {
                        @Override
                        public void confirm() {
                            finish();
                        }
                    });
                } else {
                    finish();
                }
                break;
        }
    }

    private LinearLayout createFormLayout() {
        formLayout = new EmailSignUpView(this);
        formLayout.setSignUpListener(this);

         return formLayout;
    }

    private LinearLayout createProfileLayout() {
        profileLayout = new UserSignUpView(this);
        profileLayout.setSignUpListener(this);

        if(authType == AuthType.FACEBOOK)
            profileLayout.setFacebook(facebookProfile);

        return profileLayout;
    }

    // Inner class
    private class SignUpPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        @Override
        public int getCount() {
            // Facebook sign-up skips the email form and has only the profile page.
            return authType == AuthType.FACEBOOK ? 1 : 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LinearLayout layout = null;

            switch (position) {
                case 0:
                    // Position 0 is the profile page in the Facebook flow and the email form
                    // otherwise; position 1 occurs only in the email flow.
                    layout = (authType == AuthType.FACEBOOK) ? createProfileLayout() : createFormLayout();
                    container.addView(layout, 0);
                    break;
                case 1:
                    layout = createProfileLayout();
                    container.addView(layout, 0);
                    break;
            }

            return layout;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}

/*
 * Runs a login screen that offers email and password login plus Facebook, Google and Kakao
 * sign-in. Each social flow turns the provider's profile into a `Facebook` model holding email,
 * name, id, token and thumbnail, then passes it to `checkEmailAndLogin`. That method asks the
 * backend about the email. On success it stores the provider and model in `authType` and
 * `facebookUser` and swaps the sign-up link for a terms checkbox. On failure it logs in with the
 * email and the provider id as password. Ticking the checkbox calls `signUp`, which registers that
 * same email and id pair on a background thread and then logs in.
 */
package com.gartavio.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.CompoundButtonCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import gartavio.library.utility.DeviceInfo;
import gartavio.library.utility.blurbehind.BlurBehind;

import com.gartavio.core.app.ShopApplication;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.backend.upload.ImageFileBody;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.enums.AuthType;
import com.gartavio.core.helper.AnalyticsHelper;
import com.gartavio.core.helper.FileHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.LoginHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.RecordModel;
import com.gartavio.core.models.bauboxModel.Facebook;
import com.gartavio.core.models.bauboxModel.Register;
import com.gartavio.lovely.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.gson.Gson;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

/**
 * The activity is also the Google connection-failure listener, because `onCreate` passes `this` as
 * the second argument of `enableAutoManage`.
 */
public class LoginNewActivity extends AbstractBaseActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Log tag used for all `LogHelper` and `Log` calls in this activity.
     */
    private static final String TAG = "LoginNewActivity";
    /**
     * Request code handed to `startActivityForResult` for the Google sign-in intent;
     * `onActivityResult` compares against it to route the result to `handleGoogleSignInResult`.
     */
    private static final int RC_GOOGLE = 9001;

    private EditText emailField;
    private EditText passwordField;

    /**
     * `termsLayout`, `termsCheckBox` and `signUpLayout` are swapped by the fade animations in
     * `checkEmailAndLogin`: the sign-up link fades out and the terms row fades in.
     */
    private LinearLayout termsLayout;
    private CheckBox termsCheckBox;
    private LinearLayout signUpLayout;

    /**
     * One row of the Kakao account chooser built in `showKakaoAuthDialog`. The cancel row is
     * marked by icon 0 and a null `authType`.
     */
    private static class KakaoAuthItem {
        public final int textId;
        public final int icon;
        /**
         * A null value here means the row opens no session and only closes the dialog.
         */
        public final com.kakao.auth.AuthType authType;

        public KakaoAuthItem(int textId, Integer icon, com.kakao.auth.AuthType authType) {
            this.textId = textId;
            this.icon = icon;
            this.authType = authType;
        }
    }

    /**
     * Built in `onCreate` and used by `loginWithGoogle`, both to sign out and to build the sign-in
     * intent.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Stays null until the first Facebook login attempt, and is replaced by a new instance on each
     * attempt. `onActivityResult` forwards results only when it is non-null, so results reach only
     * the latest manager.
     */
    private CallbackManager callbackManager;

    //region Activity Overriding
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeviceInfo.setFullScreen(this, true);

        setContentView(R.layout.activity_login_new);

        getSupportActionBar().hide();

        // Sets the window background through `BlurBehind` with alpha 80 and the given filter
        // color.
        BlurBehind.getInstance().withAlpha(80).withFilterColor(Color.parseColor("#000000")).setBackground(this);

        findViewById(R.id.ibClose).setOnClickListener(this);

        // region Login
        emailField = (EditText) findViewById(R.id.etEmail);
        passwordField = (EditText) findViewById(R.id.etPassword);

        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);

        LinearLayout llFacebook = (LinearLayout) findViewById(R.id.llFacebook);
        llFacebook.setOnClickListener(this);

        LinearLayout llGoogle = (LinearLayout) findViewById(R.id.llGoogle);
        llGoogle.setOnClickListener(this);

        LinearLayout llKakao = (LinearLayout) findViewById(R.id.llKakao);
        llKakao.setOnClickListener(this);

        signUpLayout = (LinearLayout) findViewById(R.id.llSignUp);
        signUpLayout.setOnClickListener(this);

        // Initialize Google client
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestProfile()
                .requestEmail()
                .build();

        // With `enableAutoManage` the client connects and disconnects along with this activity's
        // lifecycle. Unresolvable failures go to `onConnectionFailed` below.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Initialize Kakao client
        sessionCallback = new KakaoSessionCallback();
        // This callback turns an opened Kakao session into a profile request. It is registered
        // here and removed in `onDestroy`, so the shared session does not keep calling into a
        // destroyed activity.
        Session.getCurrentSession().addCallback(sessionCallback);
        // endregion

        // region Terms
        termsLayout = (LinearLayout) findViewById(R.id.llTerms);
        // The row starts hidden and only becomes visible at the end of the fade-in started by a
        // successful `checkEmailAndLogin`. `INVISIBLE` rather than `GONE` keeps its space in the
        // layout, so showing it does not shift other views.
        termsLayout.setVisibility(View.INVISIBLE);

        termsCheckBox = (CheckBox) findViewById(R.id.cbCheck);
        // A click on this checkbox is what starts `signUp`; it is not just a state toggle.
        termsCheckBox.setOnClickListener(this);

        // `ColorStateList` uses the first state set that matches. The checked state must therefore
        // come before the empty catch-all set, which matches every state. Reversing the order
        // would give both states the normal color.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };

        int[] colors = new int[]{
                getResources().getColor(R.color.check_for_state_checked),
                getResources().getColor(R.color.check_for_state_normal)
        };
        // `CompoundButtonCompat` applies the button tint on older API levels as well.
        CompoundButtonCompat.setButtonTintList(termsCheckBox, new ColorStateList(states, colors));

        TextView tvTerms = (TextView) findViewById(R.id.tvTerms);
        tvTerms.setOnClickListener(this);
        // endregion

        ((ShopApplication) getApplication()).sendTrackerScreenName("Login");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with `addCallback` in `onCreate`; without it the session keeps a reference to this
        // activity's callback.
        Session.getCurrentSession().removeCallback(sessionCallback);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // The Google result is handled first. Execution then continues to the Kakao check below.
        if (requestCode == RC_GOOGLE) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(result);
        }

        // `handleActivityResult` returns true when the Kakao session consumed the result.
        // Returning here skips the Facebook forwarding, the `ActivityType` branch and
        // `super.onActivityResult`.
        if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // `ConvertInt` maps the request code to an `ActivityType`. For `Facebook`, the `FACEBOOK`
        // extra holds the model as JSON. It is parsed with the project's Gson builder and fed into
        // the same `checkEmailAndLogin` path as the SDK logins.
        if (resultCode == RESULT_OK) {
            ActivityType activityEnum = ActivityType.ConvertInt(requestCode);

            if (activityEnum == ActivityType.Facebook) {
                String facebookArg = data.getStringExtra("FACEBOOK");
                Gson gson = StringUtils.CreateGsonBuilder();
                Facebook facebook = gson.fromJson(facebookArg, Facebook.class);

                checkEmailAndLogin(AuthType.FACEBOOK, facebook);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        super.finish();
    }
    //endregion

    //region View.OnClickListener
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibClose: {
                finish();
            }
            break;
            case R.id.cbCheck: {
                // Reads the provider and model stored by a successful `checkEmailAndLogin`, since
                // the terms row is only shown after that. Email and password are passed empty
                // because for non-`BAUSHOP` types `signUp` takes them from the model instead. The
                // model's name becomes the nickname.
                signUp(authType, facebookUser, facebookUser.name, "", "");
            }
            break;
            case R.id.btnLogin: {
                // Plain email and password login is handed entirely to `LoginHelper`, using the
                // text currently in the two fields.
                LoginHelper.login(LoginNewActivity.this, emailField.getText().toString(), passwordField.getText().toString());
            }
            break;
            case R.id.llFacebook: {
                loginWithFacebook();
            }
            break;
            case R.id.llGoogle: {
                loginWithGoogle();
            }
            break;
            case R.id.llKakao: {
                // If a session is already open, it is logged out first and login starts again only
                // after logout completes. The user then goes through the auth flow anew, and
                // `onSessionOpened` fires again to fetch the profile.
                if (Session.getCurrentSession().isOpened()) {
                    com.kakao.usermgmt.UserManagement.requestLogout(new LogoutResponseCallback() {
                        @Override
                        public void onCompleteLogout() {
                            loginWithKakao();
                        }
                    });
                } else {
                    loginWithKakao();
                }
            }
            break;
            case R.id.llSignUp: {
                // Closes the screen and returns result code 9899 to the caller, which decides how
                // to continue to sign-up.
                setResult(9899);
                finish();
            }
            break;
            case R.id.tvTerms: {
                Intent intent = new Intent(getApplicationContext(), TermsActivity.class);
                // Opens the terms screen for a result, using the request code from
                // `ActivityType.Terms`.
                startActivityForResult(intent, ActivityType.Terms.getValue());
            }
            break;
            default: {
            }
            break;
        }
    }
    //endregion

    //region Facebook Login
    private void loginWithFacebook() {
        // Logs out an existing token first, so every tap starts a fresh login with the permissions
        // below.
        if (AccessToken.getCurrentAccessToken() != null)
            LoginManager.getInstance().logOut();

        callbackManager = CallbackManager.Factory.create();

        // The callback is registered right after login starts. That works because the result
        // arrives later, through `callbackManager.onActivityResult`.
        LoginManager.getInstance().logInWithReadPermissions(LoginNewActivity.this, Arrays.asList("email", "user_friends", "public_profile"));

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult result) {
                // On success, a Graph "me" request fetches the fields set in the parameters below.
                // Its callback builds the `Facebook` model from the returned JSON.
                GraphRequest request = GraphRequest.newMeRequest(
                        result.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject user,
                                    GraphResponse response) {
                                Facebook facebook = new Facebook();

                                FacebookRequestError requestError = response.getError();

                                try {
                                    // When the Graph response carries an error, the callback does
                                    // nothing further and no login or sign-up starts.
                                    if (requestError == null) {
                                        LogHelper.writeLog(TAG, "user: " + user.toString());
                                        // `getString` throws `JSONException` when a key is absent.
                                        // A profile missing any of these fields therefore lands in
                                        // the catch below, and `checkEmailAndLogin` is not
                                        // reached.
                                        LogHelper.writeLog(TAG, "id: " + user.getString("id"));
                                        LogHelper.writeLog(TAG, "name: " + user.getString("name"));
                                        LogHelper.writeLog(TAG, "first_name: " + user.getString("first_name"));
                                        LogHelper.writeLog(TAG, "last_name: " + user.getString("last_name"));
                                        LogHelper.writeLog(TAG, "gender: " + user.getString("gender"));
                                        LogHelper.writeLog(TAG, "locale: " + user.getString("locale"));
                                        LogHelper.writeLog(TAG, "link: " + user.getString("link"));
                                        if (user.has("birthday")) {
                                            LogHelper.writeLog(TAG, "birthday: " + user.getString("birthday"));
                                        }
                                        LogHelper.writeLog(TAG, "AccessToken: [hidden]");

                                        facebook.id = user.getString("id");
                                        if (!user.has("email") || StringUtils.IsNullOrWhiteSpace(user.getString("email"))) {
                                            facebook.email = facebook.id + "@facebook.com";
                                        } else {
                                            facebook.email = user.getString("email");
                                        }
                                        facebook.name = user.getString("name");
                                        facebook.first_name = user.getString("first_name");
                                        facebook.last_name = user.getString("last_name");
                                        facebook.token = result.getAccessToken().getToken();

                                        checkEmailAndLogin(AuthType.FACEBOOK, facebook);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                Bundle parameters = new Bundle();
                // These fields must cover every key read with `getString` in the callback above.
                parameters.putString("fields", "email,name,first_name,last_name,gender,locale,link,birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
                Log.e(TAG, "Error: " + e);
            }
        });
    }
    //endregion

    //region Google Login
    private void loginWithGoogle() {

        // Signs out first so the account picker appears on every attempt. The sign-in intent is
        // started only once sign-out has completed.
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                        startActivityForResult(signInIntent, RC_GOOGLE);
                    }
                });
    }

    private void handleGoogleSignInResult(GoogleSignInResult result) {
        LogHelper.showTest(getApplicationContext(), "result: " + result.getStatus().getStatusCode() + ", " + result.getStatus().getStatusMessage());
        LogHelper.writeLogInfo(TAG, "result: " + result.getStatus().getStatusCode() + ", " + result.getStatus().getStatusMessage());

        GoogleSignInAccount acct = result.getSignInAccount();

        // The account is null when sign-in did not succeed. In that case a dialog is shown only if
        // the status has a non-blank message; otherwise the failure is silent.
        if (acct != null) {
            Facebook facebook = new Facebook();

            facebook.email = acct.getEmail();
            facebook.name = acct.getDisplayName();
            if (acct.getPhotoUrl() != null) {
                facebook.thumbnail = acct.getPhotoUrl().toString();
            }

            // When the display name equals the email, the part before "@" is used instead. An
            // email whose local part is "abc" yields "abc" for name, first_name and last_name.
            if (facebook.email.equals(facebook.name)) {
                facebook.name = facebook.email.substring(0, facebook.email.indexOf("@"));
                facebook.first_name = facebook.name;
                facebook.last_name = facebook.name;
            }

            // Applies the same local-part fallback when the display name is blank.
            if (StringUtils.IsNullOrWhiteSpace(facebook.name)) {
                facebook.name = facebook.email.substring(0, facebook.email.indexOf("@"));
                facebook.first_name = facebook.name;
                facebook.last_name = facebook.name;
            }

            // The account id also serves as the password, both in `signUp` and in the login that
            // `checkEmailAndLogin` falls back to.
            facebook.id = acct.getId();
            facebook.token = acct.getIdToken();

            LogHelper.writeLogWarn(TAG, "google.id " + facebook.email);
            LogHelper.writeLogWarn(TAG, "google.email " + facebook.orgEmail);
            LogHelper.writeLogWarn(TAG, "google.name " + facebook.name);
            LogHelper.writeLogWarn(TAG, "google.token " + (facebook.token != null ? "[hidden]" : null));
            LogHelper.writeLogWarn(TAG, "google.thumbnail " + facebook.thumbnail);

            checkEmailAndLogin(AuthType.GOOGLE, facebook);
        } else if (!StringUtils.IsNullOrWhiteSpace(result.getStatus().getStatusMessage())) {
            ConfirmDialog confirmDialog = new ConfirmDialog(LoginNewActivity.this);
            confirmDialog.show(result.getStatus().getStatusMessage());
        }
    }

    /**
     * Only logs the failure. Google sign-in then cannot complete, and no message is shown to the
     * user.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }
    //endregion

    //region Kakao Login
    private KakaoSessionCallback sessionCallback;

    /**
     * With exactly one available type, the session opens directly. The chooser dialog appears only
     * when several types are available.
     */
    private void loginWithKakao() {
        final List<com.kakao.auth.AuthType> availableAuthTypes = getKakaoAuthTypes();
        if (availableAuthTypes.size() == 1) {
            Session.getCurrentSession().open(availableAuthTypes.get(0), this);
        } else {
            showKakaoAuthDialog(availableAuthTypes);
        }
    }

    /**
     * Called from `onSessionOpened` once Kakao login succeeds. Only `onSuccessForUiThread` goes on
     * to log in or sign up.
     */
    protected void requestKakaoProfile() {
        LogHelper.writeLogWarn(TAG, "requestMe");
        List<String> propertyKeys = new ArrayList<String>();
        propertyKeys.add("kaccount_email");
        propertyKeys.add("nickname");
        propertyKeys.add("profile_image");
        propertyKeys.add("thumbnail_image");
        UserManagement.requestMe(new MeResponseCallback() {

            @Override
            public void onSuccess(UserProfile result) {
                LogHelper.writeLogWarn(TAG, "UserProfile : " + result);
            }

            @Override
            public void onSuccessForUiThread(UserProfile result) {
                LogHelper.writeLogWarn(TAG, "onSuccessForUiThread : " + result);
                Facebook facebook = new Facebook();

                facebook.email = result.getProperty("kaccount_email");
                if (StringUtils.IsNullOrWhiteSpace(facebook.email)) {
                    facebook.email = result.getId() + "@kakao.com";
                }
                facebook.name = result.getNickname();
                facebook.first_name = result.getNickname();
                facebook.last_name = "";
                facebook.id = String.valueOf(result.getId());
                // The account email is kept apart as `orgEmail`; `signUp` sends it as `SubEmail`.
                facebook.orgEmail = result.getEmail();
                facebook.thumbnail = result.getProfileImagePath();

                LogHelper.writeLogWarn(TAG, "kakao.id " + facebook.email);
                LogHelper.writeLogWarn(TAG, "kakao.email " + facebook.orgEmail);
                LogHelper.writeLogWarn(TAG, "kakao.name " + facebook.name);
                LogHelper.writeLogWarn(TAG, "kakao.token " + facebook.token);
                LogHelper.writeLogWarn(TAG, "kakao.thumbnail " + facebook.thumbnail);

                checkEmailAndLogin(AuthType.KAKAO, facebook);
            }

            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                String message = "onSessionClosed failed to get user info. msg=" + errorResult;
                LogHelper.writeLogWarn(TAG, message);
            }

            @Override
            public void onNotSignedUp() {
                LogHelper.writeLogWarn(TAG, "onNotSignedUp");
            }
        });
    }

    /**
     * Bridges session events to the profile fetch. A failed open is only logged, and nothing is
     * shown to the user.
     */
    private class KakaoSessionCallback implements ISessionCallback {
        @Override
        public void onSessionOpened() {
            LogHelper.writeLogWarn(TAG, "onSessionOpened");
            requestKakaoProfile();
        }

        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            LogHelper.writeLogWarn(TAG, "onSessionOpenFailed");
            if (exception != null) {
                Logger.e(exception);
            }
        }
    }

    /**
     * Always returns a single `KAKAO_LOGIN_ALL` entry, so `loginWithKakao` always opens the
     * session directly.
     */
    private List<com.kakao.auth.AuthType> getKakaoAuthTypes() {
        final List<com.kakao.auth.AuthType> availableAuthTypes = new ArrayList<com.kakao.auth.AuthType>();
        availableAuthTypes.add(com.kakao.auth.AuthType.KAKAO_LOGIN_ALL);
        return availableAuthTypes;
    }

    /**
     * Adds rows only for the types present in `authTypes`. A cancel row with a null type is always
     * appended last.
     */
    private void showKakaoAuthDialog(List<com.kakao.auth.AuthType> authTypes) {
        final List<KakaoAuthItem> itemList = new ArrayList<KakaoAuthItem>();

        if (authTypes.contains(com.kakao.auth.AuthType.KAKAO_TALK)) {
            itemList.add(new KakaoAuthItem(com.kakao.s2.R.string.com_kakao_kakaotalk_account, com.kakao.s2.R.drawable.kakaotalk_icon, com.kakao.auth.AuthType.KAKAO_TALK));
        }
        if (authTypes.contains(com.kakao.auth.AuthType.KAKAO_STORY)) {
            itemList.add(new KakaoAuthItem(com.kakao.s2.R.string.com_kakao_kakaostory_account, com.kakao.s2.R.drawable.kakaostory_icon, com.kakao.auth.AuthType.KAKAO_STORY));
        }
        if (authTypes.contains(com.kakao.auth.AuthType.KAKAO_ACCOUNT)) {
            itemList.add(new KakaoAuthItem(com.kakao.s2.R.string.com_kakao_other_kakaoaccount, com.kakao.s2.R.drawable.kakaoaccount_icon, com.kakao.auth.AuthType.KAKAO_ACCOUNT));
        }
        itemList.add(new KakaoAuthItem(com.kakao.s2.R.string.com_kakao_account_cancel, 0, null));

        final KakaoAuthItem[] items = itemList.toArray(new KakaoAuthItem[itemList.size()]);

        // `getView` sets the text from `textId` explicitly, because `ArrayAdapter` would otherwise
        // show each item's `toString`.
        ListAdapter adapter = new ArrayAdapter<KakaoAuthItem>(getApplicationContext(), android.R.layout.select_dialog_item, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setText(items[position].textId);
                tv.setTextColor(Color.BLACK);
                tv.setTextSize(15);
                tv.setGravity(Gravity.CENTER);
                // The last position is always the cancel row, so it gets the cancel background.
                if (position == itemList.size() - 1) {
                    tv.setBackgroundResource(com.kakao.s2.R.drawable.kakao_cancel_button_background);
                } else {
                    tv.setBackgroundResource(com.kakao.s2.R.drawable.kakao_account_button_background);
                }
                tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                // Converts 5dp to pixels, rounding to nearest. At density 2.0 it gives 10.5,
                // truncated to 10; at density 1.5 it gives 8.0, so 8.
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);
                return v;
            }
        };

        new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // Picking the cancel row (null type) only dismisses the dialog.
                com.kakao.auth.AuthType authType = items[position].authType;
                if (authType != null) {
                    Session.getCurrentSession().open(authType, LoginNewActivity.this);
                }
                dialog.dismiss();
            }
        }).create().show();
    }

    //endregion

    AuthType authType;
    /**
     * `authType` and `facebookUser` are written by a successful `checkEmailAndLogin` and read when
     * the terms checkbox is clicked. A later social login overwrites both.
     */
    Facebook facebookUser;

    /**
     * A `Success` response from `checkEmail` leads to the sign-up path, where terms are shown and
     * the provider data is stored. A `Failure` response leads straight to login with the email and
     * provider id.
     */
    private void checkEmailAndLogin(final AuthType authType, final Facebook facebook) {
        // Non-cancelable progress dialog; `Finish` dismisses it after either outcome.
        final ProgressDialog progressDialog = ProgressDialog.show(LoginNewActivity.this, "", getString(R.string.progress_Wait), true);

        ApiClient.instance().checkEmail(facebook.email, new ApiCallback<Void>() {
            @Override
            public void Success(Void aVoid, Response response) {
                LoginNewActivity.this.authType = authType;
                LoginNewActivity.this.facebookUser = facebook;

                // The animations are chained. The sign-up link fades out and is hidden when that
                // ends; only then does the terms row fade in, becoming visible when the fade-in
                // ends.
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(LoginNewActivity.this, R.anim.login_terms_fade_out);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        signUpLayout.setVisibility(View.INVISIBLE);

                        Animation fadeInAnimation = AnimationUtils.loadAnimation(LoginNewActivity.this, R.anim.login_terms_fade_in);
                        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                termsLayout.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        termsLayout.startAnimation(fadeInAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                signUpLayout.startAnimation(fadeOutAnimation);

                // This dialog is shown immediately, while the animations are still running.
                ConfirmDialog confirmDialog = new ConfirmDialog(LoginNewActivity.this);
                confirmDialog.show(getString(R.string.activity_login_new_sso_signup));
            }

            @Override
            public void Failure(ApiCallback.ApiError error) {
                // The login is posted 100 ms later. It uses the same email and id pair that
                // `signUp` would register for a social account.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LoginHelper.login(LoginNewActivity.this, facebook.email, facebook.id);
                    }
                }, 100);
            }

            @Override
            public void Finish(boolean success) {
                progressDialog.dismiss();
            }
        });
    }

    public void signUp(AuthType authType, Facebook facebook, String nickName, String email, String password) {
        final ProgressDialog progressDialog = ProgressDialog.show(LoginNewActivity.this, "", getString(R.string.progress_Wait), true);

        // Building the request and downloading the thumbnail run on a separate thread. Every UI
        // change made from the API callbacks is posted back with `runOnUiThread`.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, ImageFileBody> files = new HashMap<String, ImageFileBody>();
                final String _email = authType == AuthType.BAUSHOP ? email : facebook.email;
                final String _password = authType == AuthType.BAUSHOP ? password : facebook.id;

                final Register register = new Register();
                register.Email = _email;
                register.Password = _password;
                register.ConfirmPassword = _password;

                final com.gartavio.core.models.bauboxModel.UserProfile userProfile = new com.gartavio.core.models.bauboxModel.UserProfile();
                // The provider is sent by its enum constant name; for non-`BAUSHOP` types the
                // provider id becomes the key.
                userProfile.ProviderType = authType.name();
                userProfile.ProviderKey = authType == AuthType.BAUSHOP ? "" : facebook.id;
                userProfile.Email = _email;
                userProfile.SubEmail = facebook.orgEmail;
                userProfile.Name = nickName;
                userProfile.NickName = "";
                userProfile.p_code = "";
                userProfile.TelNo = "";
                userProfile.Sex = -1;

                // Every sign-up uses the same fixed file in the temp directory, and `Finish`
                // deletes it afterwards.
                final String fileName = RecordModel.createTempDir(getApplicationContext(), RecordModel.Directory.temp) + "/thumbnail.png";

                if (!StringUtils.IsNullOrWhiteSpace(facebook.thumbnail)) {
                    FileHelper.getInstance().download(facebook.thumbnail, fileName, null);

                    File file = new File(fileName);

                    // Only a file that exists right after the download call is attached; otherwise
                    // registration proceeds without an image.
                    if (file.exists()) {
                        files.put(fileName, new ImageFileBody(fileName));
                    }
                }

                ApiClient.instance().registerForVendor(register, userProfile, files, new ApiCallback<Void>() {
                    @Override
                    public void Success(Void aVoid, Response response) {
                        // After registering, the same credentials are used to log in, and the
                        // provider type is recorded for analytics.
                        AnalyticsHelper.signUp(userProfile.ProviderType);
                        LoginHelper.login(LoginNewActivity.this, register.Email, register.Password);
                    }

                    @Override
                    public void Failure(final ApiCallback.ApiError error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ConfirmDialog dialog = new ConfirmDialog(LoginNewActivity.this);
                                dialog.show(error.message);
                            }
                        });
                    }

                    @Override
                    public void Finish(boolean success) {
                        // Runs after success and failure alike. Deleting a file that was never
                        // downloaded simply returns false.
                        new File(fileName).delete();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }
                });
            }
        });
        // `signUp` returns immediately; the progress dialog stays up until the registration
        // callback's `Finish` dismisses it.
        thread.start();
    }
}

/*
 * Shows an intro screen with a looping background video and flipping images, and offers Facebook,
 * Google (debug builds only), email login and sign-up as ways in. Both social sign-ins fill a
 * Facebook model object and pass it to onSocialLoginSuccess, which asks the backend about the
 * email and then either opens sign-up prefilled with the profile or logs in directly. Child
 * screens report back through onActivityResult, keyed by ActivityType request codes: a finished
 * sign-up leads to the tag cloud, and a finished tag cloud or login closes this activity with
 * RESULT_OK. The MediaPlayer is created once the video surface exists and is released on the
 * double back-press exit, while the image flipper runs only between onStart and onStop.
 */
package com.gartavio.core;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import gartavio.library.utility.DeviceInfo;

import com.gartavio.core.app.ShopApplication;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.enums.AuthType;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.LoginHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.layout.TextureVideoView;
import com.gartavio.core.models.bauboxModel.Facebook;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.repository.CategoryStore;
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

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class IntroActivity extends FragmentActivity implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener {
    public static final String TAG = "IntroActivity";

    private TextureVideoView videoView;
    private ViewFlipper viewFlipper;
    /**
     * Created only when the video surface becomes available, and set back to null when the
     * back-press exit releases it; it stays null if the surface never appears.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Null until the Facebook button is first pressed, and replaced on every press;
     * onActivityResult forwards results to it only once it is set.
     */
    private CallbackManager callbackManager;
    /**
     * Auto-managed through enableAutoManage, so its connection follows this activity's lifecycle
     * and connection failures arrive in onConnectionFailed.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Time in milliseconds of the back press that last showed the exit toast; starting at 0 means
     * the first press always shows the toast.
     */
    private long lastBackPressTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DeviceInfo.setFullScreen(this, true);
        setContentView(R.layout.activity_intro);

        LinearLayout llFacebook = (LinearLayout) findViewById(R.id.llFacebook);
        llFacebook.setOnClickListener(this);

        LinearLayout llGoogle = (LinearLayout) findViewById(R.id.llGoogle);
        llGoogle.setOnClickListener(this);
        // The Google button is shown only when the debug config flag is set; otherwise GONE
        // removes it from the layout entirely, not just from view.
        if (ConfigHelper.getDebug(getApplicationContext())) {
            llGoogle.setVisibility(View.VISIBLE);
        } else {
            llGoogle.setVisibility(View.GONE);
        }

        LinearLayout btnSignUp = (LinearLayout) findViewById(R.id.llSignUp);
        btnSignUp.setOnClickListener(this);

        LinearLayout btnLogin = (LinearLayout) findViewById(R.id.llLogin);
        btnLogin.setOnClickListener(this);

        viewFlipper = (ViewFlipper) findViewById(R.id.vfImage);

        setupVideoBackground();

        // Requests profile and email so handleGoogleSignInResult can read the address and display
        // name; the client must exist before signInWithGoogle, which signs out through it.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestProfile().requestEmail().build();
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        ShopApplication application = (ShopApplication) getApplication();
        application.sendTrackerScreenName("Intro");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9001 is the request code signInWithGoogle uses for its sign-in intent; the result is
        // handled whatever the resultCode, because handleGoogleSignInResult checks success itself.
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(result);
        }

        // The Facebook SDK delivers its login result through this manager, which then calls the
        // callback registered in loginWithFacebook.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // The branches below map the request code back to an ActivityType and act only on
        // RESULT_OK, so a cancelled child screen leaves this screen open.
        if (resultCode == RESULT_OK) {
            ActivityType activityEnum = ActivityType.ConvertInt(requestCode);
            if (activityEnum == ActivityType.Facebook) {
                // The FACEBOOK extra holds the social profile as JSON, read with the same Gson
                // builder that onSocialLoginSuccess uses to write profiles.
                String FACEBOOK = data.getStringExtra("FACEBOOK");
                Gson gson = StringUtils.CreateGsonBuilder();
                Facebook facebook = gson.fromJson(FACEBOOK, Facebook.class);

                onSocialLoginSuccess(facebook);
            }

            // A finished sign-up always continues to the tag cloud screen; this activity closes
            // only when that screen returns OK.
            if (activityEnum == ActivityType.SignUp) {
                Intent intent = new Intent(getApplicationContext(), TagCloudActivity.class);
                startActivityForResult(intent, ActivityType.TagCloud.getValue());
            }

            if (activityEnum == ActivityType.TagCloud) {
                // Report the finished tag cloud step to the caller
                Intent intent = new Intent();
                intent.putExtra(TAG, "TagCloudActivity");
                setResult(RESULT_OK, intent);
                finish();
            }

            // When the saved login carries custom field "44", its value becomes the shop address,
            // the category store is reset and the caller gets an exit_restart extra of 9900;
            // without that field the caller gets a plain RESULT_OK.
            if (activityEnum == ActivityType.Login && ConfigHelper.isLogin()) {
                Login login = ConfigHelper.getLogin(getApplicationContext());
                if (login.account_custom_field != null && login.account_custom_field.containsKey("44")) {
                    String shop_address = login.account_custom_field.get("44").toString();
                    LogHelper.writeLog(TAG, "ShopAddress -> " + shop_address);
                    CategoryStore.reset();
                    ConfigHelper.setShopAddress(getApplicationContext(), shop_address);

                    Intent intent = new Intent();
                    intent.putExtra("exit_restart", 9900);
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_OK);
                }

                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Login and sign-up open for a result so that onActivityResult can chain the next screen
        // or finish this one.
        switch (v.getId()) {
            case R.id.llFacebook:
                loginWithFacebook();
                break;
            case R.id.llGoogle:
                signInWithGoogle();
                break;
            case R.id.llLogin:
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivityForResult(intent, ActivityType.Login.getValue());
                break;
            case R.id.llSignUp:
                intent = new Intent(getApplicationContext(), SignUpActivity.class);
                startActivityForResult(intent, ActivityType.SignUp.getValue());
                break;
        }
    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // Two presses within 3500 ms exit: a press at 0 ms shows the toast, a press at 2000 ms
        // exits, but a second press at 4000 ms would only show the toast again and restart the
        // window.
        if (currentTime - lastBackPressTime > 3500) {
            Toast.makeText(getBaseContext(), R.string.exit_message, Toast.LENGTH_LONG).show();
            lastBackPressTime = currentTime;
            return;
        }

        // Stopping and releasing the player frees the decoder and the partial wake lock it holds
        // while playing, so neither outlives the screen.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Images flip only while the activity is visible; onStop halts them again.
        viewFlipper.startFlipping();
    }

    @Override
    protected void onStop() {
        super.onStop();
        viewFlipper.stopFlipping();
    }

    private void setupVideoBackground() {
        videoView = (TextureVideoView) findViewById(R.id.playback_live);
        // The player is built inside this listener because it needs a Surface made from the view's
        // SurfaceTexture, which exists only once this callback fires.
        videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
                RelativeLayout.LayoutParams videoviewParams = (RelativeLayout.LayoutParams)
                        videoView.getLayoutParams();
                // -1 is MATCH_PARENT for both sizes and RelativeLayout.TRUE for the rule, so the
                // view fills its parent centred, and CENTER_CROP fills the screen by cropping the
                // overflow.
                videoviewParams.width = -1;
                videoviewParams.height = -1;
                videoviewParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                videoView.setLayoutParams(videoviewParams);
                videoView.setScaleType(TextureVideoView.ScaleType.CENTER_CROP);
                Surface s = new Surface(surface);
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                        @Override
                        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                            // Passes the decoded video size to the view so it can recompute the
                            // crop once the real dimensions are known.
                            videoView.updateTextureViewSize(height, width);
                        }
                    });
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // Keeps the CPU awake while the video plays; the lock is dropped when the
                    // player is released on exit.
                    mediaPlayer.setWakeMode(IntroActivity.this, PowerManager.PARTIAL_WAKE_LOCK);
                    mediaPlayer.setSurface(s);
                    mediaPlayer.setLooping(true);
                    // The same background video as the entry screen.
                    AssetFileDescriptor video = getAssets().openFd("intro_movie.mp4");
                    mediaPlayer.setDataSource(video.getFileDescriptor(), video.getStartOffset(), video.getLength());
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.writeLog(TAG, e.getMessage());
                    videoView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false leaves releasing the SurfaceTexture to the app rather than to
                // the TextureView.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    private void loginWithFacebook() {
        // An existing Facebook session is logged out first so that each press runs a fresh login
        // with the permissions listed below.
        if (AccessToken.getCurrentAccessToken()!=null) {
            LoginManager.getInstance().logOut();
        }
        // Registering the callback after starting the login still works, because the result only
        // arrives later through onActivityResult and this manager.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "user_friends", "public_profile"));
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                // After login, a Graph "me" request fetches the fields set in the parameters
                // below, and its callback runs when the asynchronous request completes.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject user, GraphResponse response) {
                                Facebook facebook = new Facebook();
                                FacebookRequestError error = response.getError();
                                try {
                                    // On a Graph error no social login starts; getString also
                                    // throws JSONException when any logged field is missing, which
                                    // the catch below swallows, again skipping the login.
                                    if (error == null) {
                                        LogHelper.writeLog(TAG, "user: " + user.toString());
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

                                        facebook.id = user.getString("id");
                                        if (user.has("email") && !StringUtils.IsNullOrWhiteSpace(user.getString("email"))) {
                                            facebook.email = user.getString("email");
                                        } else {
                                            facebook.email = facebook.id + "@facebook.com";
                                        }
                                        facebook.name = user.getString("name");
                                        facebook.first_name = user.getString("first_name");
                                        facebook.last_name = user.getString("last_name");
                                        // The access token travels on to sign-up as the AUTH_TOKEN
                                        // extra.
                                        facebook.token = loginResult.getAccessToken().getToken();

                                        onSocialLoginSuccess(facebook);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                // The fields parameter chooses which profile fields the Graph request returns;
                // birthday may still be absent, hence the has check above.
                Bundle parameters = new Bundle();
                parameters.putString(
                        "fields",
                        "email,name,first_name,last_name,gender,locale,link,birthday"
                );
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e(TAG, "Error: " + exception);
            }
        });
    }

    private void signInWithGoogle() {
        // Signing out first makes the account chooser appear on each press instead of silently
        // reusing the last account; the intent result comes back under 9001.
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                startActivityForResult(signInIntent, 9001);
            }
        });
    }

    private void handleGoogleSignInResult(GoogleSignInResult result) {
        LogHelper.showTest(getApplicationContext(), "result: " + result.getStatus().getStatusCode() + ", " + result.getStatus().getStatusMessage());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            Facebook facebook = new Facebook();
            facebook.email = acct.getEmail();
            facebook.name = acct.getDisplayName();
            // When the display name is just the email, the part before the @ becomes name,
            // first_name and last_name, so a local part of ann yields ann for all three.
            if (facebook.email.equals(facebook.name)) {
                facebook.name = facebook.email.substring(0, facebook.email.indexOf("@"));
                facebook.first_name = facebook.name;
                facebook.last_name = facebook.name;
            }
            // Google's account id and ID token fill the same id and token fields as the Facebook
            // path, so onSocialLoginSuccess handles both identically.
            facebook.id = acct.getId();
            facebook.token = acct.getIdToken();

            onSocialLoginSuccess(facebook);
        }
    }

    private void onSocialLoginSuccess(final Facebook facebook) {
        // The progress dialog covers the screen while the email check runs and is dismissed in
        // Finish.
        final ProgressDialog pDialog = ProgressDialog.show(IntroActivity.this, "", getString(R.string.progress_Wait), true);
        ApiClient client = ApiClient.instance();
        // Success treats the email as free to register and opens sign-up prefilled with the
        // serialized profile; Failure logs in with the email and provider id instead.
        client.checkEmail(facebook.email, new ApiCallback<Void>() {
            @Override
            public void Success(Void aVoid, Response response) {
                Intent intent = new Intent(IntroActivity.this, SignUpActivity.class);
                intent.putExtra("AUTH_TYPE", AuthType.FACEBOOK.toString());
                intent.putExtra("AUTH_TOKEN", facebook.token);
                Gson gson = StringUtils.CreateGsonBuilder();
                String FACEBOOK = gson.toJson(facebook);
                intent.putExtra("Facebook", FACEBOOK);
                // Starting sign-up with the SignUp request code makes a finished sign-up continue
                // to the tag cloud through onActivityResult.
                startActivityForResult(intent, ActivityType.SignUp.getValue());
            }

            @Override
            public void Failure(ApiCallback.ApiError error) {
                // Posting the login to this thread's looper 100 ms later lets it run after the
                // current callback has returned rather than inside it.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LoginHelper.login(IntroActivity.this, facebook.email, facebook.id);
                    }
                }, 100);
            }

            @Override
            public void Finish(boolean success) {
                // Reached with either outcome, so the dialog is closed whether sign-up opens or
                // the login starts.
                pDialog.dismiss();
            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Connection failures of the Google client are only logged here.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }
}

/*
 * Launch screen that readies the app and then hands off to the configured main screen class.
 * onCreate sets up crash reporting, full screen and device info, turns an opened link or push
 * extra into a deeplink path, runs initialize, and clears a temp directory on a worker thread.
 * initialize starts a chain of asynchronous calls: fetch a token if none is held, load categories,
 * main config and countries when the category store is empty, log the saved user in, and prefetch
 * a hot feed unless the deeplink is a share link. The chain ends by playing the splash GIF once
 * and starting the main screen with the deeplink extra. Failures that reach showError show a
 * dialog that finishes the screen on confirm.
 */
package com.gartavio.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.gartavio.core.app.ShopApplication;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.helper.ChatNewHelper;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Category;
import com.gartavio.core.models.Country;
import com.gartavio.core.models.MainConfig;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.RecordModel;
import com.gartavio.core.models.Token;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.repository.CategoryStore;
import com.gartavio.core.repository.CountryStore;
import com.gartavio.core.repository.LiveItemRepository;
import com.gartavio.core.repository.MainConfigStore;
import com.gartavio.core.repository.ProductCache;
import com.gartavio.core.repository.ProductTimeRepository;
import com.gartavio.core.repository.ReportRepository;
import com.gartavio.lovely.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.appevents.AppEventsLogger;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import gartavio.library.utility.DeviceInfo;

import io.fabric.sdk.android.Fabric;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashActivity2 extends Activity {
    /**
     * Starts empty, so contains("share") is false and the main screen gets an empty path when no
     * link or push opened the app.
     */
    private String deeplinkPath ="";
    /**
     * Assigned only in showSplashGif. A pause before that point calls onDestroy on null, and the
     * try in onPause catches and prints the exception.
     */
    private RequestManager requestManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is turned off while LogHelper.DEBUG() is true.
        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(LogHelper.DEBUG()).build())
                .build();
        Fabric.with(this, crashlyticsKit);

        DeviceInfo.setFullScreen(this, true);
        DeviceInfo.setDeviceInfo(this);
        setContentView(R.layout.activity_splash);

        // Get HashKey for Android Developer
        if(ConfigHelper.getDebug(getApplicationContext())) {
            StringUtils.getHashKey(this, "com.gartavio.lovely");
        }

        Intent intent = getIntent();
        if(intent != null) {
            Uri uri = intent.getData();
            if(uri != null) {
                // A link with path "/benine/" and query product_id=42 becomes "/share/42"; other
                // paths are kept as they are. A non-blank product_id extra below replaces whatever
                // this step produced.
                deeplinkPath = uri.getPath();
                if(deeplinkPath.equals("/benine/") &&
                        uri.getQueryParameter("product_id") != null) {
                    deeplinkPath = "/share/" + uri.getQueryParameter("product_id");
                }
                LogHelper.writeLogInfo("SplashActivity", "path " + uri.getPath()
                        + ", query " + uri.getQueryParameter("product_id")
                        + ", deeplink " + deeplinkPath);
            }
            // A push's product opens as a link to it does.
            if(!StringUtils.IsNullOrWhiteSpace(intent.getStringExtra("product_id")))
                deeplinkPath = "/share/" + intent.getStringExtra("product_id");
        }

        initialize();

        // Remove temp. directory
        final RecordModel recordModel = new RecordModel();
        recordModel.setContext(getApplicationContext());
        // File removal runs on its own thread, so onCreate is not blocked, and it runs at the same
        // time as the network chain started by initialize.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordModel.removeTempDir(RecordModel.Directory.share);
            }
        });
        thread.start();

        ((ShopApplication) getApplication()).sendTrackerScreenName("Splash");
    }
    @Override
    protected void onStart(){
        super.onStart();
        // Shows the static splash image each time the screen becomes visible; showSplashGif later
        // uses the same drawable as the GIF's placeholder in this view.
        ImageView ivBackground = (ImageView)findViewById(R.id.ivSplashBackground);
        ivBackground.setImageResource(R.drawable.splash);
    }
    @Override
    protected void onResume(){
        super.onResume();
        // Records app activation with the Facebook app events logger each time the screen resumes.
        AppEventsLogger.activateApp(getApplication());
    }

    @Override
    protected void onPause(){
        super.onPause();
        try {
            requestManager.onDestroy();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void finish(){
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back here does not call super; it clears the API client and ends the process instead.
        ApiClient.clear();
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Order matters: debug flag, version and shop address load first, then the API client is
     * cleared and ApiCallback gets the application context, all before the first request. The
     * FFmpeg callbacks do nothing.
     */
    private void initialize() {
        ConfigHelper.getDebug(getApplicationContext());
        ConfigHelper.setVersion(getApplicationContext());

        ConfigHelper.loadShopAddress(getApplicationContext());
        LogHelper.writeLog("SplashActivity", "ShopAddress -> " + ConfigHelper.getShopAddress());

        ApiClient.clear();
        ApiCallback.setContext(getApplicationContext());

        // for FFMPEG library
        try {
            // loadBinary throws FFmpegNotSupportedException on devices it cannot serve; catching
            // it lets startup continue.
            FFmpeg.getInstance(getApplicationContext()).loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }

        // A token starting with "Bearer" counts as already held and skips straight to categories.
        // Only the other branch initializes ImageLoader and ApiClient, and it asks for a token by
        // sending the old one saved from the last launch.
        if(ConfigHelper.getToken().startsWith("Bearer")){
            checkCategories();
        }
        else{
            ImageLoader.init(getApplicationContext());
            ApiClient.init(getApplicationContext());

            Token sendToken = new Token();
            sendToken.setOld_token(ConfigHelper.getOldToken(getApplicationContext()));

            ApiClient client = ApiClient.instance();
            client.getToken(sendToken, new Callback<Token>() {
                @Override
                public void success(Token token, Response response) {
                    // Kept in memory for requests and also saved as the old token for the next
                    // launch's request.
                    ConfigHelper.setToken(token);
                    ConfigHelper.setOldToken(getApplicationContext(), token);

                    checkCategories();
                }

                @Override
                public void failure(RetrofitError error) {
                    // A transport failure of the token call is reported as code 3, so it shows the
                    // network error dialog.
                    ApiCallback.ApiError apiError = new ApiCallback.ApiError();
                    apiError.code = 3;

                    showError(apiError);
                }
            });
        }
    }
    /**
     * An empty category store loads the categories, then main config and countries. A non-empty store goes straight
     * to the login check and skips both.
     */
    private void checkCategories(){
        if (CategoryStore.getCategorySize() == 0)
            ApiClient.instance().getCategories(3, categoriesCallback);
        else
            checkLogin();
    }
    /**
     * On success the categories are stored and the chain moves on. A failure with doAgain set also
     * continues, without categories; any other failure shows an error dialog and stops the chain.
     */
    ApiCallback<List<Category>> categoriesCallback = new ApiCallback<List<Category>>() {
        @Override
        public void Success(List<Category> categories, Response response) {
            CategoryStore.setCategories(categories);
            loadMainConfig();
        }

        @Override
        public void Failure(ApiError error) {
            if (error.doAgain)
                loadMainConfig();
            else
                showError(error);
        }
    };
    /**
     * Countries are requested from Finish, not from Success, and Finish ignores its success flag,
     * so the chain reaches countries without checking that the main config was stored. A country
     * failure stops the chain with an error dialog.
     */
    private void loadMainConfig() {
        ApiClient client = ApiClient.instance();
        client.main(new ApiCallback<MainConfig>() {
            @Override
            public void Success(MainConfig mainConfig, Response response) {
                MainConfigStore.setMainConfig(mainConfig);
                ChatNewHelper.setChatServerType(mainConfig.getChatServerType());
            }

            @Override
            public void Finish(boolean success) {
                ApiClient client = ApiClient.instance();
                client.getCountries(new ApiCallback<List<Country>>() {
                    @Override
                    public void Success(List<Country> countries, Response response) {
                        CountryStore.setCountries(countries);

                        checkLogin();
                    }

                    @Override
                    public void Failure(ApiError error) {
                        showError(error);
                    }
                });
            }
        });
    }
    /**
     * With no saved login, the splash content is prepared at once; otherwise the saved credentials
     * are sent to log in again.
     */
    private void checkLogin() {
        Login login = ConfigHelper.getLogin(this.getApplicationContext());
        if (login == null) {
            prepareSplashContent();
        } else {
            loginUser(login);
        }
    }

    private void loginUser(Login sendLogin) {
        ApiClient client = ApiClient.instance();
        client.login(sendLogin, new ApiCallback<Login>() {
            @Override
            public void Success(Login login, Response response) {
                LogHelper.writeLogDebug("SplashActivity", "getLogin");
                // The server's reply gets the sent email and password copied in before it is
                // saved, so checkLogin on the next launch has credentials to send.
                login.email = sendLogin.email;
                login.password = sendLogin.password;
                ConfigHelper.setLogin(getApplicationContext(), login);

                prepareSplashContent();
            }

            @Override
            public void Failure(ApiError error) {
                // On login failure the saved login is cleared and the main screen starts directly,
                // with no splash GIF and no deeplink extra.
                Toast.makeText(
                        getApplicationContext(),
                        error.message,
                        Toast.LENGTH_LONG).show();

                ConfigHelper.setLogin(getApplicationContext(), null);
                Intent intent = new Intent(getApplicationContext(), ConfigHelper.getMainType());
                startActivity(intent);
                finish();
            }
        });
    }
    private void prepareSplashContent(){
        // Share deeplinks skip the hot-feed prefetch. Otherwise the feed is stored under a fresh
        // cache key that is also recorded as hotProductKey, and Finish shows the GIF whether or
        // not the fetch succeeded.
        if(deeplinkPath.toLowerCase().contains("share"))
            showSplashGif();
        else {
            ApiClient apiClient = ApiClient.instance();
            apiClient.getFeedHot(8, 1, new ApiCallback<List<Product>>() {
                @Override
                public void Success(List<Product> products, Response response) {
                    int feedKey = ProductCache.getInstance().newKey();
                    ProductCache.getInstance().hotProductKey = feedKey;
                    ProductCache.getInstance().setProduct(feedKey, products);
                }

                @Override
                public void Finish(boolean success) {
                    showSplashGif();
                }
            });
        }
    }
    private void showError(ApiCallback.ApiError error) {
        // Code 3 shows the network message and 7 the maintenance message; any other code shows the
        // inner error text with the code appended, such as "(5)". Each confirm calls plain finish,
        // which, unlike back, leaves the process running.
        switch (error.code) {
            case 3: {
                ConfirmDialog confirmDialog = new ConfirmDialog(this);
                confirmDialog.show(getResources().getString(R.string.error_msg_network));
                confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {
                    @Override
                    public void confirm()
                    {
                        SplashActivity2.this.finish();
                    }
                });
            }
            break;
            case 7: {
                ConfirmDialog confirmDialog = new ConfirmDialog(this);
                confirmDialog.show(getResources().getString(R.string.error_msg_maintenance));
                confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {
                    @Override
                    public void confirm()
                    {
                        SplashActivity2.this.finish();
                    }
                });
            }
            break;
            default: {
                ConfirmDialog confirmDialog = new ConfirmDialog(this);
                confirmDialog.show(getResources().getString(R.string.error_msg_inner_error)
                        + "(" + error.code + ")");
                confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {
                    @Override
                    public void confirm()
                    {
                        SplashActivity2.this.finish();
                    }
                });
            }
            break;
        }
    }
    private void showSplashGif(){
        LogHelper.writeLogDebug("SplashActivity", "splashFinish");
        // The three repositories are refreshed just before the handoff to the main screen.
        ProductTimeRepository.getInstance().refresh();
        ReportRepository.getInstance().refresh();
        LiveItemRepository.getInstance().refresh();

        RequestOptions options = new RequestOptions();
        options.placeholder(R.drawable.splash);

        requestManager = Glide.with(this);
        requestManager.asGif().load(R.raw.splash).apply(options).listener(new RequestListener<GifDrawable>() {
            @Override
            public boolean onResourceReady(final GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource,  boolean set) {
                // A loop count of 1 makes the GIF play once, so the polling thread below can wait
                // for it to stop.
                resource.setLoopCount(1);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Wait until the single GIF loop has finished playing
                            Thread.sleep(resource.getFrameCount() * 10);
                            // The first sleep is 10 ms per frame; for example, 30 frames wait 300
                            // ms. After that the thread polls every 100 ms until the GIF stops,
                            // then hides the background and starts the main screen on the UI
                            // thread.
                            while (resource.isRunning()) {
                                Thread.sleep(100);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    View view = findViewById(R.id.ivSplashBackground);
                                    view.setVisibility(View.INVISIBLE);
                                    Intent intent = new Intent(getApplicationContext(), ConfigHelper.getMainType());
                                    intent.putExtra("deeplink", deeplinkPath);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
                // Returning false lets Glide still set the GIF into the image view.
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                // When the GIF cannot load, the animation is skipped and the main screen starts at
                // once with the deeplink path.
                Intent intent = new Intent(getApplicationContext(), ConfigHelper.getMainType());
                intent.putExtra("deeplink", deeplinkPath);
                startActivity(intent);
                finish();
                return false;
            }
        }).into((ImageView)findViewById(R.id.ivSplashBackground));
    }
}

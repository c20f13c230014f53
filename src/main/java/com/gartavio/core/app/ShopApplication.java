/*
 * Application subclass that sets global app state at start-up and logs lifecycle events. onCreate
 * stores the instance in a static field, initializes the Kakao SDK and replaces Typeface's static
 * default fonts with a Roboto Light asset through reflection. It also registers a connectivity
 * broadcast receiver. The class watches every activity's lifecycle and memory callbacks only to
 * log them. Static helpers lazily build a shared video caching proxy and resolve a video cache
 * directory through the application context.
 */
package com.gartavio.core.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.gartavio.core.broadcast.receiver.ConnectionReceiver;
import com.gartavio.core.helper.LogHelper;
import com.danikula.videocache.HttpProxyCacheServer;
import com.facebook.appevents.AppEventsLogger;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.KakaoAdapter;
import com.kakao.auth.KakaoSDK;
import com.kakao.util.helper.log.Logger;

import java.io.File;
import java.lang.reflect.Field;

@SuppressLint("Registered")
public class ShopApplication extends MultiDexApplication
        implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    public static final String FONT_DEFAULT = "fonts/Roboto-Light.ttf";
    public static final String FONT_ACTION_BAR = "fonts/Roboto-Thin.ttf";
    @SuppressLint("StaticFieldLeak")
    private static volatile ShopApplication instance = null;
    /**
     * getVideoCacheDirectory treats an empty value as unset and computes the path.
     */
    private String videoCacheDirectory = "";
    private HttpProxyCacheServer proxy;

    public ShopApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this application as its own listener, so the lifecycle methods below log every
        // activity.
        this.registerActivityLifecycleCallbacks(this);
        LogHelper.writeLog("ShopApplication", "onCreate");
        AppEventsLogger.deactivateApp(this);
        // Must be set before initializeKakaoSDK, because the Kakao config resolves its context
        // through getGlobalApplicationContext, which throws while instance is null.
        instance = this;

        initializeKakaoSDK();

        // Matches Typeface's declared field names by substring: DEFAULT_BOLD contains DEFAULT, so
        // it also becomes the light font. SANS_SERIF matches both the SERIF and SANS_SERIF checks,
        // so it is overridden twice. Exceptions are ignored field by field.
        Field[] fields = Typeface.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                if (field.getName().toUpperCase().contains("DEFAULT")) {
                    setDefaultFont(this, field.getName(), FONT_DEFAULT);
                }

                if (field.getName().toUpperCase().contains("MONOSPACE")) {
                    setDefaultFont(this, field.getName(), FONT_DEFAULT);
                }

                if (field.getName().toUpperCase().contains("SERIF")) {
                    setDefaultFont(this, field.getName(), FONT_DEFAULT);
                }

                if (field.getName().toUpperCase().contains("SANS_SERIF")) {
                    setDefaultFont(this, field.getName(), FONT_DEFAULT);
                }
            } catch (Exception e) {
            }
        }

        // Repeats the override by fixed names in both cases; names that are not fields of Typeface
        // are dropped silently inside overrideTypefaceField.
        setDefaultFont(this, "DEFAULT", FONT_DEFAULT);
        setDefaultFont(this, "MONOSPACE", FONT_DEFAULT);
        setDefaultFont(this, "SERIF", FONT_DEFAULT);
        setDefaultFont(this, "SANS_SERIF", FONT_DEFAULT);
        setDefaultFont(this, "default", FONT_DEFAULT);
        setDefaultFont(this, "monospace", FONT_DEFAULT);
        setDefaultFont(this, "serif", FONT_DEFAULT);
        setDefaultFont(this, "sans_serif", FONT_DEFAULT);

        // Registers the receiver at runtime for connectivity-change broadcasts on the application
        // context.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        ConnectionReceiver receiver = new ConnectionReceiver();
        this.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogHelper.writeLogDebug("ShopApplication", "onConfigurationChanged");
    }

    @Override
    public void onTerminate() {
        LogHelper.writeLogDebug("ShopApplication", "onTerminate");
        super.onTerminate();
        // After this, getGlobalApplicationContext throws.
        instance = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        LogHelper.writeLogInfo("ShopApplication", "onActivityCreated " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        LogHelper.writeLogInfo("ShopApplication", "onActivityStarted " + activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        LogHelper.writeLogInfo("ShopApplication", "onActivityResumed " + activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LogHelper.writeLogInfo("ShopApplication", "onActivityPaused " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        LogHelper.writeLogInfo("ShopApplication", "onActivityStopped " + activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        LogHelper.writeLogInfo("ShopApplication", "onActivitySaveInstanceState " + activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        LogHelper.writeLogInfo("ShopApplication", "onActivityDestroyed " + activity.getLocalClassName());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogHelper.writeLogWarn("ShopApplication", "onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        LogHelper.writeLogWarn("ShopApplication", "onTrimMemory " + level);
    }

    /**
     * Loads the asset on every call, so each replaced field gets its own Typeface object.
     */
    public static void setDefaultFont(Context ctx, String staticTypefaceFieldName, String fontAssetName) {
        Typeface regular = Typeface.createFromAsset(ctx.getAssets(), fontAssetName);
        overrideTypefaceField(staticTypefaceFieldName, regular);
    }

    protected static void overrideTypefaceField(String staticTypefaceFieldName, Typeface newTypeface) {
        try {
            // setAccessible allows writing non-public fields, and set takes null as the target
            // because the field is static. Missing or inaccessible fields are ignored.
            Field StaticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            StaticField.setAccessible(true);
            StaticField.set(null, newTypeface);
        } catch (NoSuchFieldException | IllegalAccessException e) {
        }

    }

    public synchronized void sendTrackerScreenName(String name) {
    }

    public synchronized void sendTrackerScreenEvent(String category, String action) {
    }

    /**
     * Builds the proxy on the first call and caches it on the application. Any exception, such as
     * an application context that is not a ShopApplication, is printed and null is returned.
     */
    public static HttpProxyCacheServer getProxy(Context context) {
        HttpProxyCacheServer result = null;
        try {
            ShopApplication application = (ShopApplication)context.getApplicationContext();
            if (application.proxy == null) {
                result = application.createProxy();
                application.proxy = result;
            } else {
                result = application.proxy;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * With the field unset, returns the app cache directory plus /video-cache and creates that
     * directory if missing.
     */
    public static String getVideoCacheDirectory(Context context) {
        ShopApplication application = (ShopApplication)context.getApplicationContext();
        String videoCacheDirectory;
        if (application.videoCacheDirectory.equals("")) {
            videoCacheDirectory = context.getCacheDir().getAbsolutePath() + "/video-cache";
            File file = new File(videoCacheDirectory);
            if (!file.exists()) {
                file.mkdirs();
            }
        } else {
            videoCacheDirectory = application.videoCacheDirectory;
        }

        return videoCacheDirectory;
    }

    private HttpProxyCacheServer createProxy() {
        // The proxy keeps at most 20 cached files.
        return (new HttpProxyCacheServer.Builder(this)).maxCacheFilesCount(20).build();
    }

    private void initializeKakaoSDK() {
        try {
            // A repeat initialization only logs AlreadyInitializedException instead of crashing.
            KakaoSDK.init(this.kakaoAdapter);
        } catch (KakaoSDK.AlreadyInitializedException e) {
            Logger.e(e);
        }
    }

    /**
     * Throws if called before onCreate has stored the instance or after onTerminate has cleared
     * it.
     */
    public static ShopApplication getGlobalApplicationContext() {
        if (instance == null) {
            throw new IllegalStateException("this application does not inherit com.kakao.GlobalApplication");
        } else {
            return instance;
        }
    }

    /**
     * An instance field initializer, so the adapter already exists when onCreate runs. The config
     * looks up the context only when the SDK asks for it.
     */
    private final KakaoAdapter kakaoAdapter = new KakaoAdapter() {
        @Override
        public IApplicationConfig getApplicationConfig() {
            return new IApplicationConfig() {
                @Override
                public Context getApplicationContext() {
                    return ShopApplication.getGlobalApplicationContext();
                }
            };
        }
    };
}

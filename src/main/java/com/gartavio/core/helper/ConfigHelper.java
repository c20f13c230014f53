/*
 * All state is static. The address fields and the version are filled by loadShopAddress,
 * setVersion and setVersionCode and read by plain getters, while stored values are read from the
 * "config" SharedPreferences on each call. Methods given a context pass it to keepContext. Those
 * without one (isLogin, getLevelUp, setLevelUp, getMainType) rely on an earlier kept context and
 * otherwise return false, store nothing or use defaults. Address getters return "" until
 * loadShopAddress has run.
 */
package com.gartavio.core.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import com.gartavio.core.models.Product;
import com.gartavio.core.models.Token;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;

/**
 * App settings and stored state.
 * Server addresses come from res/values/settings.xml (a shop address stored in preferences
 * replaces the shop one) and are loaded by loadShopAddress. Login, old token, device token,
 * debug flag, banners, level-up and the last story are kept in SharedPreferences; the access
 * token lives only in memory, so each start asks for a new one with the stored old token.
 */
public class ConfigHelper {
    /**
     * Opened with MODE_PRIVATE, so only this app reads these keys.
     */
    private static final String PREFS_NAME = "config";

    private static final String KEY_LOGIN = "login";
    private static final String KEY_OLD_TOKEN = "old_token";
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final String KEY_SHOP_ADDRESS = "shop_address";
    private static final String KEY_DEBUG = "debug";
    private static final String KEY_LEVEL_UP = "level_up";
    private static final String KEY_STORY = "story";
    /**
     * Joined with a banner id to give one boolean key per banner.
     */
    private static final String KEY_BANNER_POPUP = "banner_popup_";
    private static final String KEY_AGREE_BANNER = "agree_banner_";

    /** System property that overrides the main_type setting. */
    private static final String MAIN_TYPE_PROPERTY = "lovely.mainType";
    /**
     * Looked up by name with Class.forName in getMainType, so renaming either activity breaks the
     * lookup at run time rather than at compile time.
     */
    private static final String MAIN_TYPE_SHOP = "com.gartavio.core.MainType1Activity";
    private static final String MAIN_TYPE_COMMUNITY = "com.gartavio.core.MainType2Activity";

    /**
     * Holding the application context keeps no activity referenced after it ends.
     */
    private static Context appContext;

    private static String shopAddress = "";
    private static String shopAPIAddress = "";
    private static String shopFixAddress = "";
    private static String shopFacebook = "";
    private static String chatServer = "";
    private static String pubnubOrigin = "";
    private static String shopAPIKey = "";
    private static String senderId = "";

    /**
     * Held in memory only, so it is "" at each process start until setToken is called.
     */
    private static String token = "";
    private static String version = "";
    private static int versionCode = 0;

    /**
     * A fragment's callback that answers after the fragment left its activity passes a null
     * context; the application context kept earlier serves it.
     */
    private static void keepContext(Context context) {
        // A null context leaves the earlier one in place, so prefs() requires that some earlier
        // call passed a non-null context.
        if (context == null)
            return;
        Context app = context.getApplicationContext();
        // Falls back to the given context when it reports no application context.
        appContext = app != null ? app : context;
    }

    private static SharedPreferences prefs(Context context) {
        keepContext(context);
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    //region Addresses

    /**
     * Reads every server setting. A shop address stored by setShopAddress replaces the shop
     * address, and the API address keeps its path under it.
     */
    public static void loadShopAddress(Context context) {
        // prefs runs first so that appContext is set before getResources reads it.
        SharedPreferences preferences = prefs(context);
        Resources res = appContext.getResources();

        String defaultAddress = res.getString(R.string.shop_address);
        String defaultAPIAddress = res.getString(R.string.shop_api_address);
        String stored = preferences.getString(KEY_SHOP_ADDRESS, "");
        shopFixAddress = res.getString(R.string.shop_fix_address);
        shopFacebook = res.getString(R.string.shop_facebook);

        // The Java system property lovely.shopAddress moves every shop address to another host.
        String host = System.getProperty("lovely.shopAddress");
        if (!StringUtils.IsNullOrWhiteSpace(host)) {
            // An address that begins with the old default address has that prefix swapped for
            // host, so its path survives: default "D", API "D/api" and host "H" give "H/api". This
            // must run before defaultAddress is replaced below, since onHost needs the old prefix.
            defaultAPIAddress = onHost(host, defaultAddress, defaultAPIAddress);
            shopFixAddress = onHost(host, defaultAddress, shopFixAddress);
            shopFacebook = onHost(host, defaultAddress, shopFacebook);
            defaultAddress = host;
        }

        // A stored address still wins over the host override, which changes only the defaults.
        if (StringUtils.IsNullOrWhiteSpace(stored)) {
            shopAddress = defaultAddress;
            shopAPIAddress = defaultAPIAddress;
        } else {
            stored = stored.trim();
            // Trailing slashes are stripped so that joining with paths such as "/image/..." gives
            // one slash; "S//" becomes "S".
            while (stored.endsWith("/"))
                stored = stored.substring(0, stored.length() - 1);
            shopAddress = stored;
            // Example: default "D", API "D/api" and stored "S" give the API address "S/api". An
            // API address that does not start with the default address stays as it is.
            if (defaultAPIAddress.startsWith(defaultAddress))
                shopAPIAddress = stored + defaultAPIAddress.substring(defaultAddress.length());
            else
                shopAPIAddress = defaultAPIAddress;
        }

        // The system properties lovely.chatServer and lovely.pubnubOrigin move the chat servers.
        chatServer = System.getProperty("lovely.chatServer", res.getString(R.string.chat_server));
        pubnubOrigin = System.getProperty("lovely.pubnubOrigin", res.getString(R.string.pubnub_origin));
        shopAPIKey = res.getString(R.string.shop_api_key);
        senderId = res.getString(R.string.sender_id);
    }

    private static String onHost(String host, String defaultAddress, String address) {
        return address.startsWith(defaultAddress) ? host + address.substring(defaultAddress.length()) : address;
    }

    /**
     * Stores a shop address for the next loadShopAddress; "" goes back to the setting.
     */
    public static void setShopAddress(Context context, String address) {
        // A null address is stored as "", the same as going back to the setting.
        prefs(context).edit().putString(KEY_SHOP_ADDRESS, address == null ? "" : address).apply();
    }

    public static String getShopAddress() {
        return shopAddress;
    }

    public static String getShopAPIAddress() {
        return shopAPIAddress;
    }

    public static String getShopFixAddress() {
        return shopFixAddress;
    }

    /** The blob endpoint stories upload to instead of the app's storage account: system property lovely.storageAddress, "" when unset. */
    public static String getStorageAddress() {
        String address = System.getProperty("lovely.storageAddress");
        return address == null ? "" : address;
    }

    public static String getShopFacebook() {
        return shopFacebook;
    }

    public static String getCHATServer() {
        return chatServer;
    }

    /** host:port of the PubNub relay the live chat's client talks to over plain http. */
    public static String getPubNubOrigin() {
        return pubnubOrigin;
    }

    public static String getShopAPIKey() {
        return shopAPIKey;
    }

    public static String getSenderId() {
        return senderId;
    }

    /**
     * Avatar of a user on the shop server, by e-mail.
     */
    public static String getUserImage(String email) {
        // Uri.encode escapes characters such as @ in the e-mail; a null e-mail gives a path ending
        // in "/email/.jpg".
        return shopAddress + "/image/customer/email/" + Uri.encode(email == null ? "" : email) + ".jpg";
    }

    /**
     * Avatar of a user on the shop server, by customer id.
     */
    public static String getUserImageById(String customerId) {
        return shopAddress + "/image/customer/" + Uri.encode(customerId == null ? "" : customerId) + ".jpg";
    }

    //endregion

    //region Main type

    /**
     * The main screen: MainType1Activity (shop) for "1", MainType2Activity (community) for "2".
     * The classes are looked up by name.
     */
    public static Class<? extends Activity> getMainType() {
        String type = System.getProperty(MAIN_TYPE_PROPERTY);
        if (StringUtils.IsNullOrWhiteSpace(type) && appContext != null)
            type = appContext.getString(R.string.main_type);

        // Only "2" after trimming selects the community screen; "1", any other text or no value at
        // all gives the shop screen.
        String className = "2".equals(type == null ? "" : type.trim()) ? MAIN_TYPE_COMMUNITY : MAIN_TYPE_SHOP;
        try {
            return Class.forName(className).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // A missing class surfaces as IllegalStateException whose message is the class name.
            throw new IllegalStateException(className, e);
        }
    }

    //endregion

    //region Login

    public static Login getLogin(Context context) {
        String json = prefs(context).getString(KEY_LOGIN, "");
        if (StringUtils.IsNullOrWhiteSpace(json))
            return null;
        // Parses the JSON that setLogin wrote with the same Gson set-up; missing or blank stored
        // text means logged out.
        return StringUtils.CreateGsonBuilder().fromJson(json, Login.class);
    }

    /**
     * null logs out.
     */
    public static void setLogin(Context context, Login login) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (login == null)
            editor.remove(KEY_LOGIN);
        else
            editor.putString(KEY_LOGIN, StringUtils.CreateGsonBuilder().toJson(login));
        editor.apply();
    }

    public static boolean isLogin() {
        // False before any context was kept; otherwise it reads and parses the stored login on
        // every call.
        return appContext != null && getLogin(appContext) != null;
    }

    //endregion

    //region Tokens

    /**
     * "token_type access_token", e.g. "Bearer abc", or "" before a token was set.
     */
    public static String getToken() {
        return token;
    }

    public static void setToken(Token newToken) {
        // A null token, or one with a blank access token, clears the value to "".
        if (newToken == null || StringUtils.IsNullOrWhiteSpace(newToken.getAccess_token()))
            token = "";
        else
            token = newToken.getToken_type() + " " + newToken.getAccess_token();
    }

    /**
     * The access token of the last run, sent when asking for a new one.
     */
    public static String getOldToken(Context context) {
        return prefs(context).getString(KEY_OLD_TOKEN, "");
    }

    public static void setOldToken(Context context, Token oldToken) {
        // Stores only the access token text, not the whole Token; a null token or a null access
        // token stores "".
        String value = oldToken == null ? "" : oldToken.getAccess_token();
        prefs(context).edit().putString(KEY_OLD_TOKEN, value == null ? "" : value).apply();
    }

    public static String getDeviceToken(Context context) {
        return prefs(context).getString(KEY_DEVICE_TOKEN, "");
    }

    public static void setDeviceToken(Context context, String deviceToken) {
        prefs(context).edit().putString(KEY_DEVICE_TOKEN, deviceToken == null ? "" : deviceToken).apply();
    }

    //endregion

    //region Debug and version

    public static boolean getDebug(Context context) {
        return prefs(context).getBoolean(KEY_DEBUG, false);
    }

    public static void setDebug(Context context, boolean debug) {
        prefs(context).edit().putBoolean(KEY_DEBUG, debug).apply();
    }

    public static String getVersion() {
        return version;
    }

    public static void setVersion(Context context) {
        keepContext(context);
        PackageInfo info = packageInfo(appContext);
        // Reads the versionName of this app's own package. If the lookup fails, the error is
        // logged and the version becomes "".
        version = info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static void setVersionCode(Context context) {
        keepContext(context);
        PackageInfo info = packageInfo(appContext);
        // 0 when the package lookup failed.
        versionCode = info == null ? 0 : info.versionCode;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.writeLogError("ConfigHelper", e.getMessage());
            return null;
        }
    }

    //endregion

    //region Banners

    /**
     * Marks a banner popup as "do not show again".
     */
    public static void setBannerPopup(Context context, String bannerId) {
        // The flag is only ever set to true, and nothing in this class clears it, so the popup
        // stays off for that id.
        prefs(context).edit().putBoolean(KEY_BANNER_POPUP + bannerId, true).apply();
    }

    /**
     * true while the banner popup was not turned off.
     */
    public static boolean showBannerPopup(Context context, String bannerId) {
        return !prefs(context).getBoolean(KEY_BANNER_POPUP + bannerId, false);
    }

    /**
     * Records that the user agreed to the banner's event.
     */
    public static void setAgreeBanner(Context context, String bannerId) {
        prefs(context).edit().putBoolean(KEY_AGREE_BANNER + bannerId, true).apply();
    }

    /**
     * true while the banner's agreement is still to be asked.
     */
    public static boolean agreeBanner(Context context, String bannerId) {
        return !prefs(context).getBoolean(KEY_AGREE_BANNER + bannerId, false);
    }

    //endregion

    //region Level up and story

    public static boolean getLevelUp() {
        // Unlike the other preference methods these take no context: before any context was kept,
        // getLevelUp returns false and setLevelUp stores nothing.
        return appContext != null && prefs(appContext).getBoolean(KEY_LEVEL_UP, false);
    }

    public static void setLevelUp(boolean levelUp) {
        if (appContext != null)
            prefs(appContext).edit().putBoolean(KEY_LEVEL_UP, levelUp).apply();
    }

    /**
     * The story uploaded last, or null.
     */
    public static Product getStory(Context context) {
        String json = prefs(context).getString(KEY_STORY, "");
        if (StringUtils.IsNullOrWhiteSpace(json))
            return null;
        // Same round trip as the login: setStory writes Gson JSON, getStory parses it back, and
        // null removes the key.
        return StringUtils.CreateGsonBuilder().fromJson(json, Product.class);
    }

    public static void setStory(Context context, Product story) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (story == null)
            editor.remove(KEY_STORY);
        else
            editor.putString(KEY_STORY, StringUtils.CreateGsonBuilder().toJson(story));
        editor.apply();
    }

    //endregion
}

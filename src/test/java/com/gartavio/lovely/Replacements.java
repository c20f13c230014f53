/*
 * Starts four replacement servers on free loopback ports, publishes their addresses as lovely.*
 * system properties and drives the app's own ApiClient against them. start must run first, and
 * signIn then fetches a token and logs in the seeded EMAIL and PASSWORD account, storing both
 * through ConfigHelper. Each network call writes its result into a one-slot array, and await fills
 * it by idling Robolectric's main looper until a callback answers or ten seconds pass. stop clears
 * the client, stops the servers and removes the properties.
 */
package com.gartavio.lovely;

import android.content.Context;
import android.os.Looper;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.models.Token;
import com.gartavio.core.models.usersModel.Login;

import replacement.BlobServer;
import replacement.ChatServer;
import replacement.PubNubRelay;
import replacement.ShopApiServer;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the replacement servers of stubs/ on the loopback ports the app's settings name, and signs
 * the app in through its own ApiClient as the splash and login screens do.
 */
public final class Replacements {
    public static final String EMAIL = "demo@lovely.test";
    public static final String PASSWORD = "lovely1234";

    public final ShopApiServer shop;
    public final BlobServer blobs;
    public final PubNubRelay pubnub;
    public final ChatServer chat;

    private Replacements(ShopApiServer shop, BlobServer blobs, PubNubRelay pubnub, ChatServer chat) {
        this.shop = shop;
        this.blobs = blobs;
        this.pubnub = pubnub;
        this.chat = chat;
    }

    /** On free loopback ports, which the app is pointed at through its lovely.* settings. */
    public static Replacements start(Context context) throws Exception {
        // Port 0 lets the server take a free port, which getPort then reports for the property.
        ShopApiServer shop = new ShopApiServer(0);
        shop.start();
        System.setProperty("lovely.shopAddress", "http://127.0.0.1:" + shop.getPort());
        ConfigHelper.loadShopAddress(context);
        Screens.host((android.app.Application) context.getApplicationContext());
        BlobServer blobs = new BlobServer(0);
        blobs.start();
        System.setProperty("lovely.storageAddress", blobs.address());
        PubNubRelay pubnub = new PubNubRelay(0);
        pubnub.start();
        System.setProperty("lovely.pubnubOrigin", pubnub.origin());
        ChatServer chat = new ChatServer(0);
        chat.start();
        System.setProperty("lovely.chatServer", chat.address());
        // This second load comes after the storage, PubNub and chat properties are set, since the
        // first load saw only the shop address.
        ConfigHelper.loadShopAddress(context);
        return new Replacements(shop, blobs, pubnub, chat);
    }

    public void stop() {
        ApiClient.clear();
        shop.stop();
        // Each property is removed right after its server stops, so a later start sets fresh
        // ports.
        System.clearProperty("lovely.shopAddress");
        blobs.stop();
        System.clearProperty("lovely.storageAddress");
        pubnub.stop();
        System.clearProperty("lovely.pubnubOrigin");
        chat.stop();
        System.clearProperty("lovely.chatServer");
    }

    /** Token, then login of the seeded account, stored as the app stores them. */
    public Login signIn(Context context) {
        ConfigHelper.loadShopAddress(context);
        ConfigHelper.setVersion(context);
        ApiCallback.setContext(context);
        ApiClient.init(context);
        // The anonymous callbacks cannot assign a local variable, so they write answer[0], and
        // await reads it.
        final Object[] answer = new Object[1];
        ApiClient.instance().getToken(new Token(), new Callback<Token>() {
            @Override public void success(Token token, Response response) { answer[0] = token; }
            @Override public void failure(RetrofitError error) { answer[0] = error; }
        });
        // On failure the slot holds a RetrofitError, so this cast throws a ClassCastException
        // instead of going on without a token.
        ConfigHelper.setToken((Token) await(answer));
        final Login send = new Login();
        send.email = EMAIL;
        send.password = PASSWORD;
        // The slot is reset here because it still holds the token, and await would otherwise
        // return it at once.
        answer[0] = null;
        ApiClient.instance().login(send, new ApiCallback<Login>() {
            @Override public void Success(Login login, Response response) { answer[0] = login; }
            // A failure stores the message String, so the cast to Login below throws; a null
            // message leaves the slot empty and await times out.
            @Override public void Failure(ApiError error) { answer[0] = error.message; }
        });
        Login login = (Login) await(answer);
        // The server's answer is given the credentials that were sent, so the stored login carries
        // them.
        login.email = send.email;
        login.password = send.password;
        ConfigHelper.setLogin(context, login);
        return login;
    }

    /** Ends the session on the server through the app's ApiClient; the stored login stays. */
    public static void signOutOnServer() {
        final Object[] answer = new Object[1];
        ApiClient.instance().logout("", new ApiCallback<Void>() {
            // Finish stores a Boolean even when it is false, so await returns for both outcomes.
            @Override public void Finish(boolean ok) { answer[0] = ok; }
        });
        await(answer);
    }

    /** Runs the main looper until the app's callback has answered. */
    public static Object await(Object[] answer) {
        // With a 10,000 ms deadline and a 10 ms sleep per pass, the loop makes at most about 1,000
        // passes.
        long end = System.currentTimeMillis() + 10_000;
        while (answer[0] == null && System.currentTimeMillis() < end) {
            // Callbacks posted to the main looper run only when Robolectric idles it.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (answer[0] == null) throw new AssertionError("no answer from the replacement");
        return answer[0];
    }
}

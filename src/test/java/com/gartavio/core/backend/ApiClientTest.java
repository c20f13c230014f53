/*
 * Tests that run ApiClient calls against the shop replacement and collect each outcome in Result,
 * an ApiCallback that records data, error, success flag and completion. Calls answer
 * asynchronously, so await and signInToken poll by idling the main looper and sleeping 10 ms until
 * an answer arrives or 10 seconds pass. setUp gives ApiCallback the context, which supplies
 * messages such as the maintenance text, and sets the version that appears in the User-Agent.
 * ApiClient is cleared before and after each test.
 */
package com.gartavio.core.backend;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.models.Token;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;
import com.gartavio.lovely.Replacements;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ApiClient and ApiCallback against the shop replacement: the headers every call carries, the
 * envelope's success and error forms, HTTP errors and maintenance.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private Context context;
    private Replacements replacements;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        replacements = Replacements.start(context);
        ConfigHelper.loadShopAddress(context);
        ConfigHelper.setVersion(context);
        ApiCallback.setContext(context);
        ApiClient.clear();
    }

    @After
    public void tearDown() {
        ApiClient.clear();
        replacements.stop();
    }

    @Test
    public void everyCallCarriesMerchantTokenAgentLanguageAndCurrency() {
        final Map<String, String> headers = new HashMap<>();
        // HeaderInterceptor is an inner class, so it is created from the instance; the facade
        // records headers only and ignores path and query parameters.
        ApiClient.instance().new HeaderInterceptor().intercept(new RequestInterceptor.RequestFacade() {
            @Override public void addHeader(String name, String value) { headers.put(name, value); }
            @Override public void addPathParam(String name, String value) { }
            @Override public void addEncodedPathParam(String name, String value) { }
            @Override public void addQueryParam(String name, String value) { }
            @Override public void addEncodedQueryParam(String name, String value) { }
        });

        assertEquals(context.getString(R.string.shop_api_key), headers.get("X-Oc-Merchant-Id"));
        // The header is the stored token string as ConfigHelper returns it.
        assertEquals(ConfigHelper.getToken(), headers.get("Authorization"));
        // "1.0" comes from ConfigHelper.setVersion in setUp.
        assertEquals("Android, App Ver: 1.0", headers.get("User-Agent"));
        assertEquals(Locale.getDefault().getLanguage(), headers.get("X-Oc-Merchant-Language"));
        assertEquals("WON", headers.get("X-Oc-Merchant-Currency"));
    }

    @Test
    public void envelopeSuccessAndWarningReachSuccessAndFailure() {
        // Without an issued token the replacement refuses logins with 401, as the next test shows.
        signInToken();

        Result<Login> ok = new Result<>();
        ApiClient.instance().login(login("demo@lovely.test", "lovely1234"), ok);
        await(ok);
        assertTrue(ok.finished);
        assertTrue(ok.success);
        assertEquals("demo@lovely.test", ok.data.email);

        // A wrong password is an envelope error rather than an HTTP error: Failure gets
        // API_RETURN_ERROR with the server's message, Success is never called so data stays null,
        // and Finish reports false.
        Result<Login> wrong = new Result<>();
        ApiClient.instance().login(login("demo@lovely.test", "nope"), wrong);
        await(wrong);
        assertFalse(wrong.success);
        assertNull(wrong.data);
        assertEquals(ApiCallback.API_RETURN_ERROR, wrong.error.code);
        assertTrue(wrong.error.message, wrong.error.message.contains("No match"));
    }

    @Test
    public void httpErrorBodyAndMaintenanceBecomeApiErrors() {
        // No token was issued, so the replacement refuses the call with an HTTP error body.
        Result<Login> refused = new Result<>();
        ApiClient.instance().login(login("demo@lovely.test", "lovely1234"), refused);
        await(refused);
        assertFalse(refused.success);
        // The HTTP status itself becomes the error code.
        assertEquals(401, refused.error.code);

        replacements.shop.setMaintenance(true);
        Result<Login> maintenance = new Result<>();
        ApiClient.instance().login(login("demo@lovely.test", "lovely1234"), maintenance);
        await(maintenance);
        assertEquals(ApiCallback.SERVER_MAINTENANCE, maintenance.error.code);
        // The maintenance message comes from the app's string resource, not from the server's
        // body.
        assertEquals(context.getString(R.string.shop_callback_service_unavailable), maintenance.error.message);

        // A Wi-Fi-only device has no mobile network; the server's refusal still comes through.
        replacements.shop.setMaintenance(false);
        // Mobile network info is removed and a connected Wi-Fi is left; the 401 below shows the
        // call still reached the server instead of being treated as offline.
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Result<Login> wifiOnly = new Result<>();
        ApiClient.instance().login(login("demo@lovely.test", "lovely1234"), wifiOnly);
        await(wifiOnly);
        assertEquals(401, wifiOnly.error.code);
    }

    private void signInToken() {
        // A one-element array lets the anonymous callback set a flag that the polling loop can
        // read.
        final boolean[] done = new boolean[1];
        ApiClient.instance().getToken(new Token(), new Callback<Token>() {
            @Override public void success(Token token, Response response) { ConfigHelper.setToken(token); done[0] = true; }
            @Override public void failure(RetrofitError error) { throw new AssertionError(error); }
        });
        long end = System.currentTimeMillis() + 10_000;
        while (!done[0] && System.currentTimeMillis() < end) idle();
        // The issued token is stored in the "Bearer <token>" form, which the Authorization header
        // later carries.
        assertTrue(ConfigHelper.getToken().startsWith("Bearer "));
    }

    private static Login login(String email, String password) {
        Login login = new Login();
        login.email = email;
        login.password = password;
        return login;
    }

    private static void await(Result<?> result) {
        long end = System.currentTimeMillis() + 10_000;
        while (!result.finished && result.error == null && System.currentTimeMillis() < end) idle();
        assertTrue("no answer", result.finished || result.error != null);
    }

    private static void idle() {
        // Idling runs callbacks posted to the main thread, and the short sleep gives the network
        // call time to progress between rounds.
        shadowOf(Looper.getMainLooper()).idle();
        try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /**
     * Success stores the data, Failure stores the error, and Finish records the flag and marks the
     * call as finished.
     */
    static class Result<T> extends ApiCallback<T> {
        T data;
        ApiError error;
        boolean success;
        boolean finished;

        @Override public void Success(T data, Response response) { this.data = data; }
        @Override public void Failure(ApiError error) { this.error = error; }
        @Override public void Finish(boolean success) { this.success = success; this.finished = true; }
    }
}

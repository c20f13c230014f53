/*
 * Adapts Retrofit callbacks to the app's ApiModel envelope. success() unwraps a reply and calls
 * Success, with or without the vendor list, or builds an ApiError and calls Failure, then calls
 * Finish. failure() sorts transport errors into the numbered codes below, then passes the ApiError
 * to Failure and usually calls Finish. Subclasses override only the hooks they need, because each
 * one does nothing by default. The static context is shared by every instance and supplies string
 * resources and the connectivity service, so setContext must run before any failure is handled.
 */
package com.gartavio.core.backend.callback;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gartavio.core.backend.ApiModel;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.lovely.R;
import com.google.gson.annotations.Expose;
import com.google.gson.internal.LinkedTreeMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class ApiCallback<T> implements Callback<ApiModel<T>> {
    public static Context context;

    public static void setContext(Context c) {
        context = c;
    }

    /**
     * Values for ApiError.code: API_RETURN_ERROR means the server answered with success false; the
     * other codes come from failure(), toApiError() or exceptions.
     */
    public static final int API_RETURN_ERROR = 0;
    public static final int API_RETROFIT_ERROR = 2;
    public static final int API_NETWORK_ERROR = 3;
    public static final int API_EXCEPTION_ERROR = 4;
    public static final int API_AGAIN_ERROR = 5;
    public static final int INNER_ERROR = 6;
    public static final int API_RETROFIT_NULL = 1;
    public static final int SERVER_MAINTENANCE = 7;


    /**
     * Value handed to Failure. It is also the type that toApiError converts an error body into,
     * which fills whichever of doAgain, code and message the body carries.
     */
    public static class ApiError {
        @Expose
        public boolean doAgain = false;
        @Expose
        public int code;
        @Expose
        public String message;
    }

    @Override
    public void success(ApiModel<T> t, Response response) {
        try {
            if (t.success) {
                if (t.vendor == null) {
                    Success(t.data, response);
                } else {
                    Success(t.data, t.vendor, response);
                }
            } else {
                ApiError errorMsg = new ApiError();
                errorMsg.code = API_RETURN_ERROR;
                // A missing error becomes an empty string so that the toString call below cannot
                // throw.
                if (t.error == null) t.error = "";
                errorMsg.message = t.error.toString();
                // Gson stores a JSON object read into an Object field as a LinkedTreeMap. In that
                // case only a "warning" entry replaces the default message, e.g. {"warning":"Out
                // of stock"} gives "Out of stock".
                if (t.error instanceof LinkedTreeMap) {
                    LinkedTreeMap ltm = (LinkedTreeMap) t.error;
                    if (ltm.containsKey("warning"))
                        errorMsg.message = ltm.get("warning").toString();
                } else {
                    // For a non-object error, the raw body is read again and its "error" key
                    // parsed; a blank result keeps the string form of t.error.
                    String jsonBody = getBody(response);
                    String temp = parseErrorMessage(jsonBody, "error");
                    if (!StringUtils.IsNullOrWhiteSpace(temp))
                        errorMsg.message = temp;
                }
                Failure(errorMsg);
            }
            // Runs after either Success or Failure and receives the envelope's own flag.
            Finish(t.success);
        } catch (Exception e) {
            // Any exception in this method, including a null envelope or one thrown from an
            // overridden hook, reaches Failure as INNER_ERROR with the exception's message; Finish
            // is not called on this path.
            ApiError errorMsg = new ApiError();
            errorMsg.code = INNER_ERROR;
            errorMsg.message = e.getMessage();
            Failure(errorMsg);
        }
    }

    public void Success(T data, Response response) {
    }

    public void Success(T data, List<VendorData> vendor, Response response) {
    }

    public void Failure(ApiError error) {
    }

    public void Finish(boolean success) {
    }

    /**
     * Joins the body's lines into one string, dropping the line breaks. A null body gives "", and
     * an IOException returns whatever was read before it.
     */
    public static String getBody(Response response) {
        StringBuilder out = new StringBuilder();
        BufferedReader reader;
        String line;

        try {
            if (response.getBody() == null) return "";

            reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return out.toString();
    }

    @Override
    public void failure(RetrofitError error) {
        LogHelper.showTest(context, "failure");

        // Checks run in this order: no connectivity, a 503 message, an EOF text, a Gson syntax
        // error text, and finally the error body.
        boolean networkAvailable = isNetworkAvailable();
        if (!networkAvailable) {
            ApiError errorMsg = new ApiError();
            errorMsg.code = API_NETWORK_ERROR;
            errorMsg.message = context.getString(R.string.shop_callback_network_error);
            Failure(errorMsg);
            Finish(false);
        } else {
            if (error.getMessage() != null) {
                LogHelper.writeLogError("ApiCallback", "RetrofitError ->" + error.getMessage());
                // A message containing "503 Service Unavailable" is reported as SERVER_MAINTENANCE
                // and returns early.
                if (error.getMessage().contains("503 Service Unavailable")) {
                    ApiError em = new ApiError();
                    em.code = SERVER_MAINTENANCE;
                    em.message = context.getString(R.string.shop_callback_service_unavailable);
                    Failure(em);
                    Finish(false);
                    return;
                }
            }
            // Matched on the text of error.toString(). The EOF case is reported as API_AGAIN_ERROR
            // with the literal text as its message, and Finish is not called for it.
            if (error.toString().contains("java.io.EOFException")) {
                ApiError errorMsg = new ApiError();
                errorMsg.code = API_AGAIN_ERROR;
                errorMsg.message = "java.io.EOFException";
                Failure(errorMsg);
            } else if (error.toString().contains("com.google.gson.JsonSyntaxException")) {
                ApiError errorMsg = new ApiError();
                errorMsg.code = API_RETROFIT_ERROR;
                errorMsg.message = context.getString(R.string.shop_callback_network_error);
                Failure(errorMsg);
                Finish(false);
            } else {
                // Any other error is converted from its body by toApiError.
                Failure(toApiError(error));
                Finish(false);
            }
        }
    }

    /**
     * Tries two body shapes for rootKey and returns "" if neither parses. Format 1 expects an
     * object under rootKey and keeps the value of the last key its iterator yields, e.g.
     * {"error":{"email":"taken"}} gives "taken". Format 2 then runs regardless, and whenever it
     * parses, the toString of the rootKey value replaces the earlier result. For example,
     * {"error":"Bad token"} fails format 1 and gives "Bad token" from format 2.
     */
    private String parseErrorMessage(String responseBody, String rootKey) {
        String errorMsg = "";

        JSONObject json = null;
        // Parsing format 1

        try {
            json = new JSONObject(responseBody);
            JSONObject errorJSON = json.getJSONObject(rootKey);
            Iterator<String> dynamicKeys = errorJSON.keys();
            while (dynamicKeys.hasNext()) {
                String currentDynamicKey = (String) dynamicKeys.next();
                Object currentDynamicValue = errorJSON.get(currentDynamicKey);
                errorMsg = currentDynamicValue.toString();
            }
        } catch (JSONException e) {
            LogHelper.writeLogDebug("ApiCallback", "JSONException->" + e.getMessage());
            LogHelper.writeLogDebug("ApiCallback", "JSONException->" + responseBody);
        }

        // Parsing format 2

        try {
            json = new JSONObject(responseBody);
            Object tempMsg = json.get(rootKey);
            errorMsg = tempMsg.toString();
        } catch (JSONException e) {
            LogHelper.writeLogDebug("ApiCallback", "JSONException->" + e.getMessage());
            LogHelper.writeLogDebug("ApiCallback", "JSONException->" + responseBody);
        }

        return errorMsg;
    }

    /**
     * A null error gives API_RETROFIT_NULL. A body that converts to null gives API_RETROFIT_ERROR
     * with the error's message. An empty message falls back to error.toString() with
     * API_RETROFIT_ERROR. When the body does supply a message, its code is kept as sent, which is
     * 0 if the body has no code. Any exception during conversion becomes API_EXCEPTION_ERROR with
     * a resource string.
     */
    private static ApiError toApiError(RetrofitError error) {
        ApiError apiError = new ApiError();
        try {
            if (error != null) {
                apiError = (ApiError) error.getBodyAs(ApiError.class);
            } else {
                apiError.code = API_RETROFIT_NULL;
                apiError.message = context.getString(R.string.shop_callback_retrofit_error_null);
            }
            if (apiError == null) {
                apiError = new ApiError();
                apiError.code = API_RETROFIT_ERROR;
                apiError.message = error.getMessage();
            }
            if (error != null && StringUtils.IsNullOrEmpty(apiError.message)) {
                apiError.code = API_RETROFIT_ERROR;
                apiError.message = error.toString();
            }
        } catch (Exception e) {
            apiError = new ApiError();
            apiError.code = API_EXCEPTION_ERROR;
            apiError.message = context.getString(R.string.shop_callback_exception_error);
        }
        return apiError;
    }

    /**
     * Checks the mobile network first and falls back to Wi-Fi, counting CONNECTING as available. A
     * NullPointerException, such as from a null context or a missing Wi-Fi NetworkInfo, yields
     * false.
     */
    private static boolean isNetworkAvailable() {
        boolean isAvailable = false;
        try {
            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo.State network = mobileInfo != null ? mobileInfo.getState() : null;
            if (network != null &&
                    network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING) {
                isAvailable = true;
            } else {
                network = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                if (network != null &&
                        network == NetworkInfo.State.CONNECTED ||
                        network == NetworkInfo.State.CONNECTING) {
                    isAvailable = true;
                }
            }
        } catch (NullPointerException e) {
        }
        return isAvailable;
    }
}

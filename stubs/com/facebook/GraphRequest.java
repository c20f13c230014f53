// Stand-in for the Facebook SDK's GraphRequest (Graph API, no service here): the "me" request
// answers, on the main thread, with the identity the settings name: system properties
// lovely.signin.id (default 1047382916), lovely.signin.name (default "Social Tester", split at the first
// space into first and last name) and lovely.signin.email (default social@lovely.test).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final GraphJSONObjectCallback callback;

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        // The access token is ignored here, while the SDK uses it to authorize the request.
        return new GraphRequest(callback);
    }

    /**
     * The answer always holds every field the app asks for, so the requested fields are not read.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        final JSONObject user = me();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(user, new GraphResponse());
            }
        });
    }

    private static JSONObject me() {
        String id = System.getProperty("lovely.signin.id", "1047382916");
        String name = System.getProperty("lovely.signin.name", "Social Tester");
        int space = name.indexOf(' ');
        JSONObject user = new JSONObject();
        try {
            user.put("id", id);
            user.put("name", name);
            user.put("first_name", space < 0 ? name : name.substring(0, space));
            user.put("last_name", space < 0 ? "" : name.substring(space + 1));
            user.put("email", System.getProperty("lovely.signin.email", "social@lovely.test"));
            // These three values are fixed here, not read from any account.
            user.put("gender", "female");
            user.put("locale", "en_US");
            user.put("link", "https://www.facebook.com/" + id);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return user;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}

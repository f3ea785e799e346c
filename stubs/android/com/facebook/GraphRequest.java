// Stand-in for the Facebook SDK's GraphRequest (not served here; a plain sign-in stand-in): the /me request
// answers, for the token of the account that the run names (see FacebookActivity), the requested fields of
// that account's profile; the callback runs on the main thread, as with the real executeAsync.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final GraphResponse response = me();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    private GraphResponse me() {
        try {
            JSONObject account = FacebookActivity.namedAccount();
            if (accessToken == null || account == null || !account.getString("id").equals(accessToken.getUserId())) {
                return new GraphResponse(null, "invalid access token");
            }
            JSONObject me = new JSONObject().put("id", account.getString("id"));
            // fields such as "picture.type(large)" name the field before their modifiers
            for (String field : parameters.getString("fields", "").split(",")) {
                String name = field.trim().split("[.(]")[0];
                if (account.has(name)) {
                    me.put(name, account.get(name));
                }
            }
            return new GraphResponse(me, null);
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
    }
}

/*
 * Stand-in for the Facebook SDK's login screen (Facebook's app and servers can't be had here; a plain
 * sign-in stand-in). It completes login for the account that the run names in the system property
 * "facebook.login.account", a JSON object of that account's profile as the Graph API's /me gives it
 * ({"id":..., "name":..., "gender":..., "birthday":"MM/dd/yyyy", "picture":{"data":{"url":...}}}; id
 * required), handing back a new access token for it, and reports a cancelled login when none is named.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class FacebookActivity extends Activity {
    public static final String ACCOUNT_PROPERTY = "facebook.login.account";
    public static final String EXTRA_TOKEN = "accessToken";
    public static final String EXTRA_USER_ID = "userId";

    /** The named account's profile, or null when the run names none. */
    public static JSONObject namedAccount() throws JSONException {
        String account = System.getProperty(ACCOUNT_PROPERTY, "");
        return account.isEmpty() ? null : new JSONObject(account);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONObject account = namedAccount();
            if (account == null) {
                setResult(RESULT_CANCELED);
            } else {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, UUID.randomUUID().toString())
                        .putExtra(EXTRA_USER_ID, account.getString("id")));
            }
        } catch (JSONException e) {
            setResult(RESULT_FIRST_USER, new Intent().putExtra("error", e.getMessage()));
        }
        finish();
    }
}

/*
 * Stand-in for Google Sign-In's account picker (Google's own sign-in screen can't be had here; a plain
 * sign-in stand-in). It completes sign-in for the account that the run names in the system property
 * "google.signin.account", a JSON object {"email":..., "displayName":..., "photoUrl":...} (e-mail required),
 * and reports a cancelled sign-in when none is named.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    public static final String ACCOUNT_PROPERTY = "google.signin.account";
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = System.getProperty(ACCOUNT_PROPERTY, "");
        if (account.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account));
        }
        finish();
    }
}

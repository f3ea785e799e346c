// Stand-in for Google Sign-In's GoogleSignInApi (not served here; a plain sign-in stand-in): the sign-in
// intent opens the stand-in account picker (internal.SignInHubActivity), whose answer becomes the sign-in
// result; signing out or revoking access succeeds while the client is connected and fails when it is not.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInApi {
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInHubActivity.class);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String account = data == null ? null : data.getStringExtra(SignInHubActivity.EXTRA_ACCOUNT);
        if (account != null) {
            try {
                JSONObject json = new JSONObject(account);
                String photo = json.optString("photoUrl", null);
                return new GoogleSignInResult(new GoogleSignInAccount(json.getString("email"),
                        json.optString("displayName", null), photo == null ? null : Uri.parse(photo)), new Status(0));
            } catch (JSONException e) {
                // 8 is INTERNAL_ERROR in the real status codes
                return new GoogleSignInResult(null, new Status(8));
            }
        }
        // 12501 is SIGN_IN_CANCELLED in the real status codes
        return new GoogleSignInResult(null, new Status(12501));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return end(client);
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return end(client);
    }

    private PendingResult<Status> end(GoogleApiClient client) {
        // 4 is SIGN_IN_REQUIRED in the real status codes
        return new PendingResult<>(new Status(client.isConnected() ? 0 : 4));
    }
}

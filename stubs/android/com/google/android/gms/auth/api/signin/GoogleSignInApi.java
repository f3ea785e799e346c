// Stand-in for Google Sign-In's GoogleSignInApi (not served here; a plain sign-in stand-in): signing out
// or revoking access succeeds while the client is connected and fails when it is not.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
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

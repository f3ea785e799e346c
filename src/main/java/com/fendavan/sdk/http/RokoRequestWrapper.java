/*
 * Makes every outgoing SDK request wait for a live user session before it is handed to the default
 * wrapper. If the stored session is no longer valid, it logs the user out and back in, then lets
 * the request proceed. The re-login uses the current user name and a password read from a Base64
 * file in app storage. The wrapped runnable only runs once CheckSessionCallback.done fires after
 * those asynchronous calls succeed.
 */
package com.fendavan.sdk.http;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.http.request.Request;
import com.fendavan.sdk.http.request.RequestMethod;
import com.fendavan.sdk.tools.TimeUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class RokoRequestWrapper extends RokoHttp.DefaultRequestWrapper {
    @Override
    public void wrap(final Request request, final Runnable runnable) {
        // Any URL ending in /usersession, and POSTs to the referral setUserCmd or
        // bindApplicationSession endpoints, skip the session check; all other requests wait for
        // checkSession.
        if (!request.url.endsWith("/usersession") && !(request.method == RequestMethod.POST && request.url.endsWith("/usersession/setUserCmd?resolve=referralProgram")) && !(request.method == RequestMethod.POST && request.url.endsWith("/usersession/actions/bindApplicationSession"))) {
            checkSession(new CheckSessionCallback() {
                @Override
                public void done() {
                    RokoRequestWrapper.super.wrap(request, runnable);
                }
            });
        } else {
            super.wrap(request, runnable);
        }
    }

    void checkSession(final CheckSessionCallback checkSessionCallback) {
        // Re-login happens only when a session exists and checkExpiration reports it invalid; with
        // no stored expiration date checkExpiration returns false, so any existing session
        // triggers logout and login.
        if (RokoMobi.getSettings().authSession != null && !checkExpiration()) {
            final String login = RokoAccount.getUserName();
            final String password = getLastPassword();
            RokoAccount.logout(new ResponseCallback() {
                @Override
                public void success(Response response) {
                    authorize(login, password, checkSessionCallback);
                }

                @Override
                public void failure(Response response) {
                    // A 401 on logout still proceeds to authorize; any other failure only logs, so
                    // done is never called and the wrapped request does not run.
                    if (response.code == 401) {
                        authorize(login, password, checkSessionCallback);
                    } else {
                        Log.e("RokoRequestWrapper", "ReLogin User failure, code: " + response.code);
                    }
                }
            });
            return;
        }
        checkSessionCallback.done();
    }

    private void authorize(String userName, String password, final CheckSessionCallback checkSessionCallback) {
        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void success(Response response) {
                checkSessionCallback.done();
            }

            @Override
            public void failure(Response response) {
                Log.e("RokoRequestWrapper", "setUser failure, code: " + response.code);
            }
        };
        // A null or empty stored password switches from a password login to setUser with no extra
        // data.
        if (TextUtils.isEmpty(password)) {
            RokoAccount.setUser(RokoMobi.getInstance(), userName, null, null, responseCallback);
        } else {
            RokoAccount.login(RokoMobi.getInstance(), userName, password, responseCallback);
        }
    }

    private String getLastPassword() {
        // The file name is the device id plus a trailing p, in the app files directory; its whole
        // content is Base64-decoded with default flags as UTF-8, and a missing file or read error
        // yields null.
        File file = new File(RokoMobi.getInstance().getFilesDir(), RokoMobi.getSettings().getDeviceId() + "p");
        if (!file.exists())
            return null;
        byte[] buffer = new byte[(int) file.length()];
        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(file));
            DataInputStream dis = new DataInputStream(stream);
            dis.readFully(buffer);
            return new String(Base64.decode(buffer, 0), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    private boolean checkExpiration() {
        if (RokoMobi.getSettings().sessionExpirationDate == null)
            return false;
        // The session counts as valid until five seconds before the server expiry, shifted by the
        // server-client clock difference. For example, expiry 100000 ms and diff 2000 give 97000;
        // at 96000 this returns true and logs 1 second, and at 97000 it returns false.
        long expirationTime = TimeUtils.toUTC(RokoMobi.getSettings().sessionExpirationDate) + RokoMobi.getSettings().serverClientTimeDiff - 5000;
        Log.d("RokoRequestWrapper", "### User session expires after " + (expirationTime - TimeUtils.toUTC(System.currentTimeMillis())) / 1000 + " seconds");
        return expirationTime > TimeUtils.toUTC(System.currentTimeMillis());
    }

    interface CheckSessionCallback {
        void done();
    }
}

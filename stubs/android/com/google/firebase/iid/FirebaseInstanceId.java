/*
 * Stand-in for Firebase instance ID (com.google.firebase:firebase-iid, not served on this machine): the
 * token is made on the device, once per process, in the shape of an FCM registration token
 * (instance id, ':', random part). No Firebase server is asked.
 */
package com.google.firebase.iid;

import android.util.Base64;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = random(8) + ":" + random(105);
        }
        return token;
    }

    private static String random(int bytes) {
        byte[] buffer = new byte[bytes];
        new SecureRandom().nextBytes(buffer);
        return Base64.encodeToString(buffer, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}

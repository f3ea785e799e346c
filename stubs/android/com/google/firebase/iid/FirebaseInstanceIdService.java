/*
 * Stand-in for Firebase instance ID's FirebaseInstanceIdService (com.google.firebase:firebase-iid, not served
 * on this machine). The app declares its subclass for the action com.google.firebase.INSTANCE_ID_EVENT; an
 * intent delivered to it means the token was refreshed and calls onTokenRefresh.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

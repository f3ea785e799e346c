package com.fendavan.sdk.push.gcm;

import android.content.Context;
import android.util.Log;

/**
 * Registration with Google Cloud Messaging, which is shut down: register only logs; the
 * registered-on-server flag is kept in the SDK's preferences.
 */
public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    public static void register(Context context, String senderId) {
        Log.w("GCMRegistrar", "GCM is not available, sender " + senderId + " not registered");
    }

    public static void setRegisteredOnServer(Context context, boolean registered) {
        context.getSharedPreferences("_RokoMobi", Context.MODE_PRIVATE).edit()
                .putBoolean("onServer", registered).apply();
    }
}

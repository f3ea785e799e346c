/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookSdk (its login and Graph servers can't be
 * reached here): initialisation keeps the application context for the other Facebook stand-ins.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}

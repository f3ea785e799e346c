/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookSdk (its login and Graph servers can't be
 * reached here): the other Facebook stand-ins need no set-up, so initialisation does nothing.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
    }
}

/*
 * A broadcast receiver that starts the SDK. Once startup calls back, it applies an optional
 * install-referrer action from the app manifest's meta-data and hands the received intent to
 * deep-link handling.
 */
package com.fendavan.sdk.referrals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.links.RokoLinks;

public class RokoInstallReferrer extends BroadcastReceiver {

    /**
     * The meta-data key looked up in the application's manifest entry.
     */
    public static final String ROKO_INSTALL_REFERRER_ACTION = "ROKO_INSTALL_REFERRER_ACTION";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        RokoMobi.start(context, new RokoMobi.CallbackStart() {
            @Override
            public void start() {
                // Any exception here, such as a null metaData bundle, only skips the setting. The
                // deep link below is handled either way, after any action has been applied.
                try {
                    String action = context.getPackageManager()
                                           .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                                           .metaData
                                           .getString(ROKO_INSTALL_REFERRER_ACTION);
                    if (action != null) {
                        RokoMobi.getSettings().setInstallReferrerActivity(action);
                    }
                } catch (Exception ex) {
                }
                RokoLinks.handleDeepLink(intent);
            }
        });
    }
}

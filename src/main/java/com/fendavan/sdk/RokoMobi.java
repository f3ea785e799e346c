/*
 * Sets up the SDK once per process as a singleton that wraps the application context. start builds
 * the Settings store from private shared preferences and installs the HTTP header and request
 * hooks. It then registers lifecycle callbacks, starts analytics logging, re-registers push with
 * any saved device token, prepares the disk cache and fetches the current user. Later calls reuse
 * the same instance, and getSettings returns Settings.EMPTY_SETTINGS until start has run.
 */
package com.fendavan.sdk;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;

import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.account.model.UserResponse;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.RokoHeadersApplier;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.http.RokoRequestWrapper;
import com.fendavan.sdk.http.imageloader.DiskCache;
import com.fendavan.sdk.push.RokoPush;
import com.fendavan.sdk.rokomobi.AppLifecycle;
import com.fendavan.sdk.rokomobi.Settings;

public class RokoMobi extends ContextWrapper {

    /**
     * Set once by start and never replaced; null means the SDK has not been started yet.
     */
    private static RokoMobi instance;

    public Settings settings;
    public static boolean appActive = false;


    private RokoMobi(Context base) {
        super(base);
    }

    public interface CallbackStart{
        void start();
    }

    public static void start(Context context) {
        start(context, null);
    }

    public static void start(Context context, CallbackStart callback) {

        // Setup runs only on the first call. Every call still reaches the callback below, so it
        // fires on each call whether or not setup happened this time.
        if (instance == null) {
            Log.d("RokoMobi", "RokoMobi starting");

            Application application = (Application) context.getApplicationContext();

            instance = new RokoMobi(application);

            // Settings has to be assigned before the steps below. Once instance is non-null,
            // getSettings returns instance.settings, and the account client built during
            // loadUserInfo reads its apiUrl.
            instance.settings = new Settings(
                    application.getSharedPreferences("_RokoMobi", MODE_PRIVATE),
                    instance.getPackageManager(),
                    instance.getPackageName());


            RokoHttp.setHeadersApplier(new RokoHeadersApplier());
            RokoHttp.setRequestWrapper(new RokoRequestWrapper());


            String deviceToken = instance.settings.getString("deviceToken", null);

            application.registerActivityLifecycleCallbacks(new AppLifecycle());

            RokoLogger.start();

            RokoLogger.addEvents(new Event("_ROKO.SDK.Init"));

            // Push registration is only replayed when an earlier run stored a token under
            // deviceToken.
            if (deviceToken != null)
                RokoPush.register(context, deviceToken);

            appActive = true;
            DiskCache.initCache(context,"RokoMobiCache");

            Log.i("RokoMobi", "ROKO Mobi SDK version " + "1.12.3.0");

            RokoAccount.loadUserInfo(new RokoAccount.UserResponseCallback() {
                @Override
                public void success(UserResponse data) {
                }

                @Override
                public void failure(Response response) {

                }
            });
        }

        if (callback != null){
            callback.start();
        }

    }


    public SharedPreferences getSharedPreferences() {
        return settings;
    }


    public boolean isAppActive() {
        return appActive;
    }


    /**
     * Note deprecated use {@link #getInstance(Context)} instead!
     *
     * @return RokoMobi object if started, else null.
     */
    @Deprecated
    public static RokoMobi getInstance() {
        return instance;
    }


    public static RokoMobi getInstance(Context context) {
        // Starts the SDK lazily, so callers get a ready instance instead of the null that the
        // deprecated getter can return.
        if (instance == null)
            start(context);
        return instance;
    }


    public static Settings getSettings() {
        if (getInstance() == null)
            return Settings.EMPTY_SETTINGS;
        return getInstance().settings;
    }
}

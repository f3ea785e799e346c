/*
 * Sets up the push-messaging library once, lazily, on the first getInstance call. The constructor
 * checks the stored VersionConfig and picks development or release registration from the
 * pushRelease resource flag. It then initialises the library and installs a notification builder
 * that posts on the push channel with the app's running icon. Later calls such as
 * refreshRegistration go straight to the library's own singleton.
 */
package hu.meldalio.futotars.util;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.AppContext;
import hu.meldalio.futotars.collection.UserPrefs;
import hu.meldalio.futotars.util.component.VersionConfig;
import hu.meldalio.push.ConfigurationException;
import hu.meldalio.push.handler.ChannelNotificationBuilder;
import hu.meldalio.push.handler.PushMessage;

public class PushManager {

    /**
     * Holder idiom: class initialisation runs the constructor exactly once on first access,
     * without explicit locking.
     */
    private static class PushManagerHolder {
        public static final PushManager instance = new PushManager(AppContext.getInstance().getContext());
    }

    public static PushManager getInstance() {
        return PushManagerHolder.instance;
    }

    private PushManager(Context context) {

        try {
            VersionConfig versionConfig = UserPrefs.getSettings();

            // Google push bekapcsolása
            boolean push = true;
            // Push stays on when there is no config or no push flag; only an explicit false skips
            // the whole setup.
            if (versionConfig != null && versionConfig.getPush() != null) {
                push = versionConfig.getPush();
            }

            if (push) {
                // Ha nem release push konfiguráció van beállítva, akkor dev pusherre regisztrál, ellenkező esetben élesre
                boolean dev = context.getResources().getBoolean(R.bool.pushRelease) ? false : true;
                if (dev) {
                    hu.meldalio.push.PushManager.initialize(context,"DEV_SENDER_ID", "futotars", "AhoZLAQYGBs8IywjOjQQJCgMLCgEGQor");
                } else {
                    hu.meldalio.push.PushManager.initialize(context,"RELEASE_SENDER_ID", "futotars", "ETJMBRElITcNMCNbAxUiPQ0wHCEZDwsW");
                }


                // Saját értesítés-készítő a push üzenetekhez
                hu.meldalio.push.PushManager.getInstance().setNotificationFactory(new ChannelNotificationBuilder(context, context.getString(R.string.pushChannelId), context.getString(R.string.pushChannelName)) {
                            @Override
                            public NotificationCompat.Builder build(PushMessage message) {
                                // The base builder creates the notification from the message; only
                                // the small icon is replaced afterwards.
                                NotificationCompat.Builder notification = super.build(message);
                                // Értesítésben használjuk a futó alkalmazás ikonját
                                notification.setSmallIcon(R.drawable.futotars_active);
                                return notification;
                            }
                        });
            }
        } catch (ConfigurationException e) {
            // A configuration error is only logged; the wrapper instance is still created and
            // returned by getInstance.
            AppLogger.logException(e);
        }
    }

    /**
     * @return A push keretrendszer példánya
     */
    public hu.meldalio.push.PushManager getPushManager() {
        return hu.meldalio.push.PushManager.getInstance();
    }

    /**
     * Anonim bejelentkezés a push szolgáltatásba
     */
    public void refreshRegistration() {
        // Skips the anonymous login whenever the library hands back no instance.
        if (getPushManager() != null) {
            getPushManager().loginAnonymous();
        }
    }
}

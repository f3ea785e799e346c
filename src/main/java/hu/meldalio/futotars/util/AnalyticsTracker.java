/*
 * Wraps a single Google Analytics tracker for screen views, events and social hits, built lazily
 * from the application context on the first getInstance call. The constructor reads the stored
 * VersionConfig to decide whether a tracker exists at all and which session timeout it uses. When
 * analytics is off the tracker stays null and every send method does nothing. sendAppStart reports
 * the installed version through trackEventWithLabel.
 */
package hu.meldalio.futotars.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.AppContext;
import hu.meldalio.futotars.collection.UserPrefs;
import hu.meldalio.futotars.util.component.VersionConfig;

/**
 * Analitika
 */
public class AnalyticsTracker {
    /**
     * Null when analytics is disabled; each track method checks it before sending.
     */
    private Tracker tracker;

    /**
     * The holder class loads only on the first getInstance call, so JVM class initialisation
     * builds the instance once, lazily, without explicit locking.
     */
    private static class AnalyticsHolder {
        public static final AnalyticsTracker instance = new AnalyticsTracker(AppContext.getInstance().getContext());
    }

    public static AnalyticsTracker getInstance() {
        return AnalyticsHolder.instance;
    }

    private AnalyticsTracker(Context context) {
        VersionConfig versionConfig = UserPrefs.getSettings();

        // Google analytics bekapcsolása
        boolean analytics = true;
        int timeout = 0;
        // A missing config or a missing flag keeps analytics on with no timeout; the timeout is
        // read only when the flag itself is present.
        if (versionConfig != null && versionConfig.getAnalytics() != null) {
            analytics = versionConfig.getAnalytics();
            if (versionConfig.getAnalyticsSessionTimeout() != null) {
                timeout = versionConfig.getAnalyticsSessionTimeout();
            }
        }

        if (analytics) {
            // Tracker létrehozása a konfigurációs XML alapján
            tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
            tracker.enableExceptionReporting(true);

            // Session timeout beállítása, ha meg van adva
            if (timeout > 0) {
                // A zero or negative timeout is never applied, which leaves the tracker's own
                // setting in place.
                tracker.setSessionTimeout(timeout);
            }
        } else {
            tracker = null;
        }
    }

    /*
     * Az alkalmazásindítás esemény.
     */
    public void sendAppStart(Context context) {
        try {
            // Verziószám feljegyzése
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The label joins name and code, e.g. versionName 2.1 and versionCode 34 give "2.1
            // (34)".
            trackEventWithLabel("application", "start", packageInfo.versionName + " (" + packageInfo.versionCode + ")");
        } catch (Exception e) {
            // Any failure, such as a package lookup error, is only logged, so app start goes on
            // without the event.
            AppLogger.logException(e);
        }
    }

    public void trackScreen(String screenName) {
        if (tracker != null) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public void trackEvent(String category, String action) {
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
        }
    }

    public void trackEventWithLabel(String category, String action, String label) {
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        }
    }

    public void trackSocial(String network, String action) {
        if (tracker != null) {
            tracker.send(new HitBuilders.SocialBuilder().setNetwork(network).setAction(action).build());
        }
    }

    public static String getActivityTypeName(int activityType) {
        // Only codes 2, 3 and 4 have their own names; 1 and every other value fall back to "run".
        switch (activityType) {
            case 2: return "cycle";
            case 3: return "walk";
            case 4: return "other";
            default: return "run";
        }
    }


}

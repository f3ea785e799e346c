/*
 * Sends milestone and training-plan-day events to the RokoMobi analytics SDK. It records what it
 * has sent in the ROKO_DATA preferences, so each milestone or plan day is reported once. configure
 * uses the VersionConfig component list to decide whether the SDK is used and whether the Instabot
 * component is on. The report methods do nothing unless both flags are set, so configure must run
 * before them.
 */
package hu.meldalio.futotars.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.util.component.VersionConfig;

/**
 * Roko analyticák
 *
 */
public class RokoTracker {

    // Edzésszám mérföldkövek, amelyek elérésekor esemény megy ki
    private static final int[] trainingCountMilestones = new int[]  {10, 25, 50, 100, 250, 500};
    // Alkalmazással rögzített edzésszám mérföldkövek
    private static final int[]  appTrainingCountMilestones = new int[]  {5, 10, 25, 50, 75, 100, 150, 200, 250, 500};

    /**
     * Holds the last plan day sent and the highest training-count milestones already sent.
     */
    private SharedPreferences preferences;
    private boolean rokoEnabled;
    private boolean instabotEnabled;

    public RokoTracker(Context context) {
        preferences = context.getSharedPreferences("ROKO_DATA", Context.MODE_PRIVATE);
        // Both flags start off; only configure can turn them on.
        rokoEnabled = false;
        instabotEnabled = false;
    }

    /**
     * Általános analitika SDK konfiguráció VersionConfig alapján
     * @param context Context
     */
    public void configure(Context context, VersionConfig versionConfig) {
        // A null config returns early and leaves the flags as they were.
        if (versionConfig == null) {
            return;
        }

        rokoEnabled = false;
        instabotEnabled = false;
        if (versionConfig.getRokoComponents() != null && versionConfig.getRokoComponents().size() > 0) {
            rokoEnabled = true;
            for (String component : versionConfig.getRokoComponents()) {
                // The match ignores case. Any non-empty list enables the SDK, even when it has no
                // Instabot entry.
                if (component != null && "Instabot".equalsIgnoreCase(component)) {
                    instabotEnabled = true;
                }
            }
        }

        startRoko(context);
    }

    /**
     * Roko service start - ha van engedélyezett komponens
     * @param context
     */
    public void startRoko(Context context) {
        if (rokoEnabled) {
            // Does nothing while disabled; otherwise starts the SDK and registers the Instabot
            // activity name.
            RokoMobi.start(context);
            RokoMobi.getSettings().setInstabotActivity("hu.meldalio.futotars.INSTABOT_ACTIVITY");
        }
    }

    /**
     * Esemény küldése
     * @param context
     * @param code
     */
    private void sendEvent(Context context, String code) {
        // startRoko runs before every event, starting the SDK whenever it is enabled.
        startRoko(context);
        RokoLogger.addEvents(new Event(code));
    }

    /**
     * Edzésterv nap reportálása
     * @param context Context
     */
    public void reportTrainingPlanDay(Context context, int day) {
        if (!rokoEnabled || !instabotEnabled) {
            return;
        }

        // Ugyanazt a napot egymás után csak egyszer küldjük be
        if (preferences.getInt("TRAINING_PLAN_DAY_SENT", -1) != day) {
            // The stored day defaults to -1, so any day, including 0, is sent on the first call;
            // repeating the last sent day sends nothing.
            sendEvent(context, context.getString(R.string.roko_training_plan_day, day));

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("TRAINING_PLAN_DAY_SENT", day);
            // commit writes synchronously, so the marker is stored before the method returns.
            editor.commit();
        }
    }

    /**
     * Edzésszám jelentése a legutóbb elért mérföldkő szerint
     * @param context Context
     */
    public void reportTrainingCount(Context context, int count) {
        if (!rokoEnabled || !instabotEnabled) {
            return;
        }

        int sentCount = preferences.getInt("TRAINING_NUM_SENT", 0);
        int newSentCount = 0;
        // The milestones are ascending, so the loop stops at the first one above count and keeps
        // the last one reached: count 60 gives 50, count 9 gives 0.
        for (int i = 0; i < trainingCountMilestones.length && trainingCountMilestones[i] <= count; i++) {
            newSentCount = trainingCountMilestones[i];
        }

        // Only a higher milestone is sent: going from a stored 10 to a count of 60 sends 50 once
        // and never sends 25.
        if (sentCount < newSentCount) {
            sendEvent(context, context.getString(R.string.roko_training, newSentCount));

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("TRAINING_NUM_SENT", newSentCount);
            editor.commit();
        }
    }

    /**
     * Alkalmazással rögzített edzésszám jelentése a legutóbb elért mérföldkő szerint
     * @param context Context
     */
    public void reportAppTrainingCount(Context context, int count) {
        if (!rokoEnabled || !instabotEnabled) {
            return;
        }

        int sentCount = preferences.getInt("TRAINING_APP_NUM_SENT", 0);
        int newSentCount = 0;
        // Same scheme with the finer app milestones: count 80 gives 75.
        for (int i = 0; i < appTrainingCountMilestones.length && appTrainingCountMilestones[i] <= count; i++) {
            newSentCount = appTrainingCountMilestones[i];
        }

        if (sentCount < newSentCount) {
            sendEvent(context, context.getString(R.string.roko_app_training, newSentCount));

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("TRAINING_APP_NUM_SENT", newSentCount);
            editor.commit();
        }
    }

    /**
     * Elküldött edzésszámlálók nullázása
     */
    public void resetCounters() {
        // The plan day marker is left untouched, so the last sent day is still not sent again.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("TRAINING_APP_NUM_SENT", 0);
        editor.putInt("TRAINING_NUM_SENT", 0);
        editor.commit();
    }

}

package hu.meldalio.futotars.audio;

import android.content.Context;
import android.content.SharedPreferences;

import hu.meldalio.futotars.collection.model.user.UserSettings;
import hu.meldalio.futotars.collection.model.workout.session.SessionState;
import hu.meldalio.futotars.collection.model.workout.summary.Summary;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.FormatUtils;

/**
 * Decides when to play next announcement.
 */
public class AnnouncementTracker {
    private SharedPreferences prefs;
    private long trainingCreated;
    private long lastTime;
    private float lastDistance;

    public AnnouncementTracker(Context context) {
        prefs = context.getSharedPreferences("hu.meldalio.futotars.AUDIOSTATE", 0);
        // we store the time of the last announcement on a per-training basis
        trainingCreated = prefs.getLong("TRAINING_CREATED", 0);
        lastTime = prefs.getLong("LAST_TIME", 0);
        lastDistance = prefs.getFloat("LAST_DISTANCE", 0f);
    }

    private void save() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("TRAINING_CREATED", trainingCreated);
        editor.putLong("LAST_TIME", lastTime);
        editor.putFloat("LAST_DISTANCE", lastDistance);
        editor.commit();
    }

    /**
     * Returns true at most once per lap mark and then persists the new mark. Only the branch whose
     * key equals frequencyKey runs, and only if its setting is non-null.
     */
    public boolean shouldAnnounce(String frequencyKey, UserSettings userSettings, SessionState session, Summary trackPoint) {
        // don't announce if the training already finished
        if (session.getCompletedOn() != 0) {
            return false;
        }

        long createdOn = session.getCreatedOn();

        // if there was no announcement yet for this training, use its creation time
        final long lastAnnouncementTime = (trainingCreated == createdOn ? lastTime : 0);
        long lastAnnouncementTmp = lastAnnouncementTime == 0 ? createdOn : lastAnnouncementTime;

        long currentTime = System.currentTimeMillis();

        float lastAnnouncementDistance =  ((trainingCreated == createdOn) ? lastDistance : 0f);
        float currentDistance = trackPoint.getDistance();

        boolean announce = false;

        if(userSettings.getMinuteFrequency() != null && "hu.meldalio.futotars.training.lap.minute".equals(frequencyKey)) {
            // Lap length in ms; e.g. 5 minutes gives 300000.
            long freq = userSettings.getMinuteFrequency()*60*1000;

            // we will only announce around the frequency mark (give or
            // take 30 seconds).
            long timeDiff = currentTime - lastAnnouncementTmp;
            long timeSinceStart = (session.getElapsedTime());
            // With a 5-minute lap this fires once at least 270000 ms have passed since the last
            // mark and the elapsed time is within the first 30000 ms after a multiple of 300000.
            if (Math.abs(timeDiff) >= (freq-30*1000) && timeSinceStart %
                    freq < 30*1000) {

                // the remaining portion of the time shift (ms)
                lastTime = currentTime + (FormatUtils.roundToMinute(timeDiff) -
                        (long) timeDiff);
                lastDistance = lastAnnouncementDistance;

                // the remaining portion of the time shift
                session.setTimeShift(session.getTimeShift() + (FormatUtils.roundToMinute(timeSinceStart) - timeSinceStart));

                announce = true;
            }
            AppLogger.logInfo(new Object[]{ "freq:", freq, "totalTime:", session
                    .getTotalTime(), "result:", announce, "mLastAnnouncementTime:", lastTime});
        }

        if(userSettings.getKmFrequency() != null && "hu.meldalio.futotars.training.lap.km".equals(frequencyKey)) {
            // Lap length in metres; the check below is strict, so exactly one lap's worth is not
            // yet enough.
            float freq = userSettings.getKmFrequency() * 1000f;

            // for distance, check if we've covered more than the frequency since the last announcement
            if (currentDistance - lastAnnouncementDistance > freq) {
                // Stores the rounded kilometre mark, not the raw distance, so small overshoots
                // don't build up from lap to lap.
                lastDistance = Math.round(FormatUtils.metersToKm(currentDistance)) * 1000;
                lastTime = lastAnnouncementTime;
                // snap the distance to the announced kilometer when close to it
                if(currentDistance % 1000 < 100) {
                    trackPoint.setDistance(lastDistance);
                }
                announce = true;
            }
            AppLogger.logInfo(new Object[]{ "freq:", freq, "currentDistance:",
                    currentDistance, "result:", announce, "lastAnnouncementDistance:",
                    lastAnnouncementDistance});
        }

        if (announce) {
            // Ties the saved lastTime and lastDistance to this session, so a new session ignores
            // them.
            trainingCreated = createdOn;
            // commit() writes synchronously, so the mark is stored before the announcement is
            // played.
            save();
        }
        return announce;
    }

}

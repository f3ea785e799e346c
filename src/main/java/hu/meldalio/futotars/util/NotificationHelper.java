/*
 * Builds the ongoing notification shown while a training session runs, and the intent that opens a
 * finished session's result screen. createTrainingChannel registers the high-importance channel
 * whose id buildServiceNotification attaches, so it has to run before the notification is posted
 * on platforms that use channels. Tapping the notification reopens SessionActivity with the
 * current session state. Its buttons send a PAUSE or RESUME action plus a STOP action to
 * TrainingService.
 */
package hu.meldalio.futotars.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.activities.SessionActivity;
import hu.meldalio.futotars.activities.TrainingResultActivity;
import hu.meldalio.futotars.collection.model.workout.session.SessionState;
import hu.meldalio.futotars.collection.model.workout.summary.Summary;
import hu.meldalio.futotars.services.TrainingService;

/**
 * A szolgáltatás háttérben futó versénye állapotát jelző értesítés megjelenítése
 */
public class NotificationHelper {
    public static String DEFAULT_CHANNEL_ID = "default_channel";
    public static String TRAINING_CHANNEL_ID = "training_channel";

    public static void createTrainingChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence channelName = context.getString(R.string.training);

        NotificationChannel mChannel = new NotificationChannel(TRAINING_CHANNEL_ID, channelName,
                NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(mChannel);
    }

    public static NotificationCompat.Builder buildServiceNotification(Context context, SessionState state, Summary summary) {
        Intent notificationIntent = new Intent(context, SessionActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing SessionActivity forward instead of stacking
        // a new copy on top of it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("state", state);

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same intent, so a tap always
        // carries the state passed to this call, not an older one.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        String aktivitás = context.getString(R.string.notification_title_running);
        String hátraLévő = context.getString(R.string.notification_content_running);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder
                .setVisibility(1)
                .setCategory("service")
                .setPriority(1)
                .setWhen(0L)
                .setTicker(aktivitás)
                .setContentTitle((CharSequence) aktivitás)
                .setContentText((CharSequence) hátraLévő)
                .setSmallIcon(R.drawable.futotars_active)
                .setContentIntent(intent)
                .setOngoing(true);

        // Only one of pause or resume is offered, chosen from the current state; rebuilding the
        // notification after a state change swaps the button.
        if (state.isPaused()) {
            Intent resumeIntent = new Intent(context, TrainingService.class);
            resumeIntent.setAction("RESUME");
            // All service PendingIntents use request code 0. They stay distinct because their
            // actions differ, and the action takes part in PendingIntent matching.
            PendingIntent pResumeIntent = PendingIntent.getService(context, 0, resumeIntent, 0);
            builder.addAction(R.drawable.play_arrow, context.getResources().getString(R.string.action_continue), pResumeIntent);
        } else {
            Intent pauseIntent = new Intent(context, TrainingService.class);
            pauseIntent.setAction("PAUSE");
            PendingIntent pPauseIntent = PendingIntent.getService(context, 0, pauseIntent, 0);
            builder.addAction(R.drawable.pause, context.getResources().getString(R.string.action_pause), pPauseIntent);
        }

        // Stop gomb az értesítésben
        Intent  stoppIntent = new  Intent(context, TrainingService.class);
        stoppIntent.setAction("STOP");
        PendingIntent pStopIntent = PendingIntent.getService(context, 0,
                stoppIntent, 0);
        // The stop button is added in both paused and running states.
        builder.addAction(R.drawable.stop, context.getResources().getString(R.string.action_stop), pStopIntent);

        // Ties the notification to the channel that createTrainingChannel registers under the same
        // id.
        builder.setChannelId(TRAINING_CHANNEL_ID);

        return builder;

    }

    public static Intent createResultIntent(Context context, long id) {
        Intent intent;
        Bundle extras;

        intent = new Intent(context, TrainingResultActivity.class);
        extras = new Bundle();
        // The result screen receives the session id and a notsaved flag that is always true here.
        extras.putLong("sessionid", id);
        extras.putBoolean("notsaved", true);
        intent.putExtras(extras);
        // NEW_TASK is required when the intent is started from a context that is not an activity,
        // such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}

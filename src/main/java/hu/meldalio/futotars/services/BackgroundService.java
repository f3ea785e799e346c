/*
 * Plays spoken workout announcements on a dedicated audio-priority thread and stops itself once
 * the queued audio is done. Intents carrying an action and parcelled session data arrive through
 * onStartCommand, which passes each, with its start id, to the AudioQueueHandler. The handler
 * reports back through the Listener methods when an item finishes, the queue empties or a
 * countdown ticks. Start ids of intents with nothing to play are held in pendingStartIds until the
 * handler has no pending callbacks, and are then stopped together. The countdown action puts the
 * service in the foreground, and a tick of zero starts TrainingService and leaves the foreground.
 */
package hu.meldalio.futotars.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.activities.SessionActivity;
import hu.meldalio.futotars.audio.AudioQueueHandler;
import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanUnit;
import hu.meldalio.futotars.collection.model.user.UserSession;
import hu.meldalio.futotars.collection.model.user.UserSettings;
import hu.meldalio.futotars.collection.model.workout.session.SessionState;
import hu.meldalio.futotars.collection.model.workout.summary.Summary;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryPlan;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.NotificationHelper;

import java.util.ArrayList;

public class BackgroundService extends Service implements AudioQueueHandler.Listener {

  /**
   * Static, so onStartCommand calls are serialized across every instance of the service, not just
   * this one.
   */
  private static final Object LOCK = new Object();


  /**
   * Start ids that had nothing to play; they wait here until the audio handler has no pending
   * callbacks, then stopSelf is called for each.
   */
  private ArrayList<Integer> pendingStartIds;

  private final IBinder binder = new LocalBinder();
  private AudioQueueHandler audioPlayer;
  private UserSettings user;
  /**
   * Looper of the audio HandlerThread; onDestroy quits it so the thread ends with the service.
   */
  private Looper looper;

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    pendingStartIds = new ArrayList<>();

    // The player runs its work on this thread at audio priority instead of on the main thread.
    HandlerThread handlerThread = new HandlerThread("Audio", Process.THREAD_PRIORITY_AUDIO);
    handlerThread.start();
    looper = handlerThread.getLooper();

    audioPlayer = new AudioQueueHandler(getApplicationContext(), looper, this);
    // With no active user the player gets no settings, and the user field stays null.
    UserSession u = UserManager.getInstance().getActiveUser();
    if (u != null) {
      this.user = u.getSettings();
      audioPlayer.setUserSettings(this.user);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    synchronized (LOCK) {
      super.onStartCommand(intent, flags, startId);

      boolean handled = false;
      // An intent without an action, or with an unknown action, leaves handled false and is
      // treated as idle work.
      if (!TextUtils.isEmpty(intent.getAction())) {
        AppLogger.logInfo(intent.getAction(), startId);
        AppLogger.logInfo("freq bg service:", intent.getAction());

        switch (intent.getAction()) {
          case "hu.meldalio.futotars.countdown.start":
            // Sport defaults to 1 when the extra is missing.
            int sport = intent.getIntExtra("sport", 1);
            SessionState prepareState = intent.getParcelableExtra("state");

            audioPlayer.announceLap(sport, startId);
            // Notification id 200 keeps the countdown in the foreground until onTick reaches zero
            // or onQueueEmpty removes it.
            startForeground(200, buildNotification(this, prepareState));

            handled = true;

            break;
          case "hu.meldalio.futotars.training.lap.minute":
          case "hu.meldalio.futotars.training.lap.km":
            SessionState state = intent.getParcelableExtra("state");
            Summary summary = intent.getParcelableExtra("summary");

            audioPlayer.announceSession(intent.getAction(), state, summary, startId);

            handled = true;
            break;
          case "hu.meldalio.futotars.training.lap.part":
            state = intent.getParcelableExtra("state");
            summary = intent.getParcelableExtra("summary");
            SummaryPlan next = intent.getParcelableExtra("summary_plan");
            SummaryPlan last = intent.getParcelableExtra("last_summary_plan");

            // The previous part is looked up only when a last plan was sent; otherwise null
            // reaches announcePlanPart.
            TrainingPlanUnit lastPart = last != null ? DataManager.getInstance().getStatsDao().findPlanDayUnitById(last.getPlanPart().getId()) : null;

            TrainingPlanUnit part = DataManager.getInstance().getStatsDao().findPlanDayUnitById(next.getPlanPart().getId());
            audioPlayer.announcePlanPart(state, summary, part, lastPart, startId);

            handled = true;
            break;
          case "hu.meldalio.futotars.training.stopped":
            state = intent.getParcelableExtra("state");
            summary = intent.getParcelableExtra("summary");

            audioPlayer.announceSummary(state, summary, startId);

            handled = true;
            break;
          case "hu.meldalio.futotars.training.beep":
            audioPlayer.announceMinute(startId);

            handled = true;
            break;
        }
      }

      // Handled intents have their start id stopped later by onItemDone; unhandled ones are queued
      // or stopped at once by stopIfIdle.
      if (!handled) {
        stopIfIdle(startId);
      }
    }

    // If the process is killed, the system does not recreate the service to redeliver these
    // intents.
    return START_NOT_STICKY;
  }

  public void stopPlayback() {
    if (audioPlayer != null) {
      audioPlayer.cancelAll();
    }
  }

  @Override
  public void onItemDone(int idx) {
    AppLogger.logInfo("onAudioTaskFinished", idx);
    // stopSelf(int) stops the service only when idx is the most recent start id, so a finished
    // early item does not stop it while later commands are pending.
    stopSelf(idx);
  }

  @Override
  public void onQueueEmpty() {
    AppLogger.logInfo("onAudioFinished", "start");

    // Removes the notification; passing null adds no id and just flushes any held ids if nothing
    // is pending.
    stopForeground(true);
    stopIfIdle(null);
    AppLogger.logInfo("onAudioFinished", "end");
  }

  @Override
  public void onTick(int sec) {
    AppLogger.logInfo("onCountdown:", sec);

    // At zero the training service is started and the foreground notification removed; the
    // broadcast below is still sent for every tick, zero included.
    if (sec == 0) {
      Intent starter = new Intent(getApplicationContext(), TrainingService.class);
      starter.setAction("START");

      startService(starter);

      AppLogger.logInfo("background service start training service");

      stopForeground(true);
    }

    Intent countDown = new Intent("hu.meldalio.futotars.countdown");
    countDown.putExtra("sec", sec);
    getApplicationContext().sendBroadcast(countDown);
  }

  @Override
  public void onStopped() {
    AppLogger.logInfo("onPrepare");

    // Unlike the tick broadcast, this one carries no "sec" extra.
    Intent countDown = new Intent("hu.meldalio.futotars.countdown");
    getApplicationContext().sendBroadcast(countDown);
  }


  @Override
  public void onDestroy() {
    AppLogger.logInfo("onDestroy");

    super.onDestroy();
    looper.quit();
  }

  /**
   * Synchronized on the instance, separate from LOCK. Example: ids 3 and 4 arrive while audio is
   * pending, both are held; a later onQueueEmpty stops both and clears the list.
   */
  private synchronized void stopIfIdle(Integer startId) {
    if (startId != null) {
      pendingStartIds.add(startId);
    }

    if (!audioPlayer.hasPendingCallbacks()) {
      for (Integer id : pendingStartIds) {
        stopSelf(id);
      }

      pendingStartIds.clear();
    }
  }

  private Notification buildNotification(Context context, SessionState state) {
    Intent prepareActivity = new Intent(context, SessionActivity.class);
    prepareActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_SINGLE_TOP);
    prepareActivity.putExtra("state", state);

    // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0, so the newest
    // state extra reaches the activity.
    PendingIntent intent = PendingIntent.getActivity(context, 0, prepareActivity,
        PendingIntent.FLAG_CANCEL_CURRENT);

    CharSequence title = context.getString(R.string.notification_title_running);
    CharSequence text = context.getString(R.string.notification_content_prepare);

    NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
    // Visibility 1 is public on the lock screen; ongoing keeps the user from swiping it away while
    // the countdown runs.
    nBuilder
        .setVisibility(1)
        .setCategory("service")
        .setPriority(Notification.PRIORITY_HIGH)
        .setWhen(0L)
        .setTicker(title)
        .setContentTitle(title)
        .setContentText(text)
        .setSmallIcon(R.drawable.futotars_active)
        .setContentIntent(intent)
        .setChannelId(NotificationHelper.TRAINING_CHANNEL_ID)
        .setOngoing(true);

    return nBuilder.build();
  }

  /**
   * Lets clients bound in the same process reach the service instance, for example to call
   * stopPlayback.
   */
  public class LocalBinder extends Binder {
    public BackgroundService getService() {
      return BackgroundService.this;
    }
  }


}

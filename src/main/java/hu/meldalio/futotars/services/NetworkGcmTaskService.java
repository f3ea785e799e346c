/*
 * Runs network sync jobs identified by a string tag, either at once on a thread of their own or
 * later through GcmNetworkManager. The schedule helpers all reach scheduleTask: with a network and
 * no delay it starts this service directly with ACTION_TASK_EXECUTE, falling back to a one-off GCM
 * task if that start throws SecurityException; otherwise it schedules a delayed one-off task.
 * onStartCommand runs onRunTask for the direct path and reschedules with a 30 second delay on
 * RESULT_RESCHEDULE. onRunTask maps each tag to its sync task under a static lock, so task bodies
 * run one at a time within the process.
 */
package hu.meldalio.futotars.services;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PendingCallback;
import com.google.android.gms.gcm.TaskParams;

import hu.meldalio.futotars.tasks.AddTrainingDataTask;
import hu.meldalio.futotars.tasks.CoreDataSyncTask;
import hu.meldalio.futotars.tasks.UserDataSyncTask;
import hu.meldalio.futotars.util.AppLogger;

public class NetworkGcmTaskService extends GcmTaskService {

  /**
   * False for a null context or no active network; the network only has to be available, not
   * connected.
   */
  public static boolean isNetworkAvailable(Context context) {
    if (context == null) {
      return false;
    }
    ConnectivityManager connectivityManager
        = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
  }

  public static boolean schedule(Context context, String tag) {
    return scheduleWithDelay(context, tag, 0);
  }

  public static boolean schedule(Context context, String tag, Bundle params) {
    return scheduleTask(context, tag, params, 0);
  }

  public static boolean scheduleCoreData(Context context) {
    return schedule(context, "core_data");
  }

  public static boolean scheduleUserDataSync(Context context) {
    return schedule(context, "user_data_sync");
  }

  public static boolean scheduleUploadTrainingData(Context context, long sessionId) {
    Bundle params = new Bundle();
    params.putLong("sessionid", sessionId);

    return schedule(context, "upload_training_data", params);
  }


  private static final Object LOCK = new Object();


  private static boolean scheduleWithDelay(Context context, String tag, long delaySec) {
    return scheduleTask(context, tag, null, delaySec);
  }

  private static boolean scheduleTask(Context context, String tag, Bundle params, long delaySec) {
    boolean network = isNetworkAvailable(context);
    // Example: network present, delay 0 starts the service directly; delay 30 takes the else
    // branch with a window of 35 to 40 seconds.
    if (network && delaySec <= 0) {
      try {
        Intent intent = new Intent(context, NetworkGcmTaskService.class)
            .setAction("hu.meldalio.futotars.ACTION_TASK_EXECUTE");
        intent.putExtra("tag", tag);
        intent.putExtra("extras", params);
        intent.putExtra("callback", new PendingCallback(Parcel.obtain()));
        context.startService(intent);
      } catch (SecurityException e) {
        // Used when the direct start is refused; the task runs 5 to 10 seconds later.
        OneoffTask.Builder builder = new OneoffTask.Builder();
        builder
            .setExecutionWindow(5L, 10L);
        if (params == null) {
          GcmNetworkManager.getInstance(context).schedule(buildTask(builder, tag));
        } else {
          GcmNetworkManager.getInstance(context).schedule(buildTask(builder, tag, params));
        }
      }
    } else {
      OneoffTask.Builder builder = new OneoffTask.Builder();
      Bundle extras = new Bundle();
      // The delay is kept in the task extras only when params is null, since buildTask with params
      // calls setExtras again and replaces them.
      extras.putLong("delay", delaySec);

      builder.setExtras(extras);
      builder.setExecutionWindow(5 + delaySec, 10 + delaySec);

      if (params == null) {
        GcmNetworkManager.getInstance(context).schedule(buildTask(builder, tag));
      } else {
        GcmNetworkManager.getInstance(context).schedule(buildTask(builder, tag, params));
      }
    }

    // Reports whether a network was seen, not whether the task was started or scheduled.
    return network;
  }

  private static OneoffTask buildTask(OneoffTask.Builder builder, String tag) {
    return builder
        .setService(NetworkGcmTaskService.class)
        .setTag(tag)
        .setRequiredNetwork(0)
        .setPersisted(false)
        .build();
  }

  private static OneoffTask buildTask(OneoffTask.Builder builder, String tag, Bundle extras) {
    return builder
        .setService(NetworkGcmTaskService.class)
        .setTag(tag)
        .setExtras(extras)
        .setRequiredNetwork(0)
        .setPersisted(false)
        .build();
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    if ("hu.meldalio.futotars.ACTION_TASK_EXECUTE".equals(intent.getAction())) {
      // The sync tasks block on the network, so the directly started path runs them off the main
      // thread.
      final Thread taskThread = new Thread() {
        @Override
        public void run() {
          final String tag = intent.getStringExtra("tag");
          final Bundle extras = intent.getBundleExtra("extras");

          int result = extras == null ? onRunTask(new TaskParams(tag))
              : onRunTask(new TaskParams(tag, extras));

          // A delay of 30 forces the GCM branch in scheduleTask even when a network is present.
          if (GcmNetworkManager.RESULT_RESCHEDULE == result) {
            if (extras == null) {
              scheduleWithDelay(NetworkGcmTaskService.this.getApplicationContext(), tag, 30);
            } else {
              scheduleTask(NetworkGcmTaskService.this.getApplicationContext(), tag, extras, 30);
            }
          }
        }
      };

      taskThread.start();
    }

    // Every intent, the direct one included, is still handed to GcmTaskService.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public int onRunTask(TaskParams taskParams) {
    boolean success = true;

    // Static lock: a direct run and a GCM-delivered run of any tags cannot overlap.
    synchronized (LOCK) {
      try {
        AppLogger.logInfo("TAG", taskParams.getTag());
        switch (taskParams.getTag()) {
          case "core_data":
            success = CoreDataSyncTask.syncCoreData();
            break;
          case "user_data_sync":
            success = UserDataSyncTask.run();
            break;
          case "upload_training_data":
            // Upload needs the "sessionid" long placed in the extras by
            // scheduleUploadTrainingData.
            success = AddTrainingDataTask.uploadTrainingData(taskParams.getExtras().getLong("sessionid"));
            break;

          default:
            // An unknown tag leaves success true, so it is never rescheduled.
            AppLogger.logError("Unknown network task tag: " + taskParams.getTag());
            break;
        }
      } catch (Throwable e) {
        // Any throwable, not only network errors, turns into a reschedule.
        AppLogger.logException(e);
        success = false;
      }
    }

    return success ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_RESCHEDULE;
  }

}

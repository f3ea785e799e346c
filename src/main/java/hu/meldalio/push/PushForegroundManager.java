package hu.meldalio.push;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import hu.meldalio.push.support.PushUtils;

import java.util.List;

/**
 * Manage foreground users reload
 */
public class PushForegroundManager implements Runnable {
    /* Ms between two reloads */
    private final int period;
    /* Handler to manage reload */
    private final Handler handler = new Handler();

    /**
     * Starts reload manager
     * @param period in seconds between two reloads
     */
    public PushForegroundManager(int period) {
        // Converts seconds to milliseconds, e.g. 60 gives 60000. The product must fit in an int,
        // so period must stay below 2147484 seconds.
        this.period = period * 1000;
        // A Handler built with no Looper argument binds to the creating thread's Looper. That
        // thread must have one, and each run() executes on it.
        handler.postDelayed(this, this.period);
    }

    @Override
    public void run() {
        // Returning here skips the postDelayed below, so the periodic reload stops for good once
        // PushManager or its context is missing.
        if (PushManager.getInstance() == null || PushManager.getInstance().getContext() == null) {
            return;
        }
        // The next run is posted only after the reload completes without throwing. An exception
        // before that point ends the periodic reload.
        try {
            PushUtils.logInfo("[SETUP]PushForegroundManager run started, period: ", period);
            if (isAppInForeground(PushManager.getInstance().getContext())) {
                PushUtils.logInfo("[SETUP]PushForegroundManager reload logged in user");
                PushManager.getInstance().reloadUser();
            } else {
                PushUtils.logInfo("[SETUP]PushForegroundManager reload app in background, nothing to do");
            }
            // Each run posts the next one, so runs are at least one period apart and never
            // overlap.
            if (handler != null) {
                handler.postDelayed(this, period);
            }
        } catch (Exception e) {
            // Do not rethrow exceptions in background
            PushUtils.logException(e);
        }
    }

    /**
     * Indicates if app is in foreground
     * @param context to track
     * @return true if in foreground, false otherwise
     */
    private boolean isAppInForeground(Context context) {
        // The app counts as foreground only if a process named exactly after the package has
        // IMPORTANCE_FOREGROUND. Processes with a suffixed name do not count.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        // A null process list is treated as background, so no reload happens.
        if (runningAppProcesses == null) return false;
        final String packageName = context.getPackageName();
        for (final ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses) {
            if (runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && runningAppProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}

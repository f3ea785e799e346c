// Stand-in for Google Play services' GcmTaskService (GCM is not served here): a task that GcmNetworkManager
// schedules arrives as a start intent and runs through onRunTask on a worker thread.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null && SERVICE_ACTION_EXECUTE_TASK.equals(intent.getAction())) {
            final TaskParams params = new TaskParams(intent.getStringExtra("tag"), intent.getBundleExtra("extras"));
            new Thread() {
                @Override
                public void run() {
                    onRunTask(params);
                    stopSelf(startId);
                }
            }.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

// Stand-in for Google Play services' GcmNetworkManager (GCM is not served here): scheduling a task starts
// its GcmTaskService, which runs the task's onRunTask on a worker thread.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context.getApplicationContext());
    }

    public void schedule(Task task) {
        Intent intent = new Intent(context, task.service).setAction(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK);
        intent.putExtra("tag", task.tag);
        intent.putExtra("extras", task.extras);
        context.startService(intent);
    }
}

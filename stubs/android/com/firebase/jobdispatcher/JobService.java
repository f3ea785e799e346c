/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase:firebase-jobdispatcher, not served on this
 * machine): the service whose onStartJob the GooglePlayDriver stand-in runs on its worker thread, with the
 * application context as its base context.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    private GooglePlayDriver driver;

    /** Return true while work goes on in another thread, until jobFinished is called. */
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (driver != null) {
            driver.finished((Job) job, needsReschedule);
        }
    }

    void attach(Context context, GooglePlayDriver driver) {
        attachBaseContext(context);
        this.driver = driver;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase:firebase-jobdispatcher, not served on this
 * machine). Instead of handing jobs to Google Play services, this driver runs them itself: each job's
 * JobService is created with the application context and its onStartJob runs on a worker thread once the
 * trigger's window opens. A job with the tag of a pending one replaces it only when asked to. A job that
 * finishes asking for a retry runs again after its retry strategy's back-off; a recurring job runs again
 * after its window start once it finishes. Constraints and lifetime are not checked.
 */
package com.firebase.jobdispatcher;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class GooglePlayDriver implements Driver {

    private static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "job-dispatcher");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final Map<String, ScheduledFuture<?>> PENDING = new HashMap<>();

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public int schedule(Job job) {
        job.attempt = 0;
        enqueue(job, job.trigger.windowStart);
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }

    private void enqueue(final Job job, long delaySec) {
        synchronized (PENDING) {
            ScheduledFuture<?> pending = PENDING.get(job.getTag());
            if (pending != null && !pending.isDone()) {
                if (!job.replaceCurrent) {
                    return;
                }
                pending.cancel(false);
            }
            PENDING.put(job.getTag(), WORKER.schedule(new Runnable() {
                @Override
                public void run() {
                    start(job);
                }
            }, delaySec, TimeUnit.SECONDS));
        }
    }

    private void start(Job job) {
        JobService service;
        try {
            service = job.service.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("can't create " + job.service, e);
        }
        service.attach(context, this);
        if (!service.onStartJob(job)) {
            finished(job, false);
        }
    }

    /** Called when a job is done: a retry after the back-off, else the next run of a recurring job. */
    void finished(Job job, boolean needsReschedule) {
        if (needsReschedule) {
            RetryStrategy retry = job.retryStrategy;
            long backoff = retry.initialBackoff << Math.min(job.attempt, 16);
            job.attempt++;
            enqueueAgain(job, Math.min(backoff, retry.maximumBackoff));
        } else if (job.recurring) {
            job.attempt = 0;
            enqueueAgain(job, job.trigger.windowStart);
        }
    }

    private void enqueueAgain(Job job, long delaySec) {
        synchronized (PENDING) {
            PENDING.remove(job.getTag());
        }
        enqueue(job, delaySec);
    }
}

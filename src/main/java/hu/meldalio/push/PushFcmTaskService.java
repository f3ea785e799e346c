package hu.meldalio.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import hu.meldalio.push.support.PushConfig;
import hu.meldalio.push.support.PushUtils;

/**
 * A FCM background taszk scheduler implementációja.
 */
public class PushFcmTaskService extends JobService {

    private static final Object lock = new Object();
    // Az ütemezett taszkok jelzőbitjei: 1 = setup, 2 = event, 4 = egyéb hálózati taszk
    private static int scheduledFlags = 0;

    private static void setScheduledFlags(int flags) {
        scheduledFlags = flags;
    }

    /**
     * Returns false when no network is active, and otherwise reflects whether the active one
     * reports itself as available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)  context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

    /**
     * Ütemezi a "setup" taszkot, ha az még nincs ütemezve.
     *
     * @param context android context, amit a taszk használhat.
     * @param delayInSec a futtatás előtti késleltetés
     */
    public static void scheduleSetupJob(Context context, int delayInSec) {
        final FirebaseJobDispatcher dispatcher = PushJobManager.getInstance().getDispatcher(context);
        // Bit 1 prevents a second setup job. Once it is set, later calls do nothing here.
        boolean shouldWrite;
        synchronized (lock) {
            shouldWrite = (scheduledFlags & 1) == 0;
            if (shouldWrite) {
                setScheduledFlags(scheduledFlags | 1);
            }
        }
        if (shouldWrite) {
            // Window example: a delayInSec of 30 gives a run between 30 and 40 s.
            dispatcher.schedule(dispatcher.newJobBuilder()
                .setService(PushFcmTaskService.class)
                .setTrigger(Trigger.executionWindow(delayInSec, (int) (delayInSec + 10)))
                .setRecurring(true)
                .setTag("setup")
                .setLifetime(2)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(new int[] {2})
                .build());
        }
    }

    /**
     * Ütemezi a hálózati műveletek futtatását a megadott címkével.
     *
     * @param context android context, amit a taszk használhat.
     * @param tag a taszk címkéje, ezzel különbözteti meg a különböző taszkokat az eszközön.
     */
    public static void scheduleNetworkTask(Context context, String tag) {
        addNetworkTask(context, tag, 0);
    }

    /**
     * Elérhető hálózat esetén (az "event" címkét és a késleltetett hívást kivéve) azonnal, háttérszálon futtatja
     * a hálózati műveleteket, egyébként ütemezi a taszkot.
     *
     * @param context android context, amit a taszk használhat.
     * @param tag a taszk címkéje
     * @param extra az ütemezési ablakhoz adott kiegészítő késleltetés
     */
    private static void addNetworkTask(final Context context, String tag, long extra) {
        PushManager pushManager = PushManager.getInstance();
        if (pushManager == null) {
            PushUtils.logInfo("[JOB][NETWORK]PushFcmTaskService addNetworkTask PushManager not initialized");
            return;
        }
        boolean hasNetwork = PushFcmTaskService.isNetworkAvailable(context);
        final FirebaseJobDispatcher dispatcher = PushJobManager.getInstance().getDispatcher(context);
        Job.Builder builder = dispatcher.newJobBuilder()
            .setRecurring(false)
            .setService(PushFcmTaskService.class)
            .setTag(tag)
            .setLifetime(2)
            .setReplaceCurrent(true)
            .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
            .setConstraints(new int[] {2});
        // An immediate run happens only for tags other than "event", with no extra delay, while a
        // network is available. "event" is always scheduled.
        if (hasNetwork && !"event".equals(tag) && extra <= 0) {
            try {
                new Thread() {
                    @Override
                    public void run() {
                        PushUtils.logInfo("[JOB][NETWORK]PushFcmTaskService addNetworkTask->run started");
                        // A false result from runNetworkJob means the work is not complete, so a
                        // job is queued instead.
                        if (!PushJobManager.getInstance().runNetworkJob()) {
                            dispatcher.schedule(builder.setTrigger(Trigger.NOW).build());
                        }
                        PushUtils.logInfo("[JOB][NETWORK]PushFcmTaskService addNetworkTask->run finished");
                    }
                }.start();
            } catch (Throwable e) {
                // If the thread cannot be started, the work falls back to a queued job.
                dispatcher.schedule(builder.setTrigger(Trigger.NOW).build());
            }
        } else {
            boolean shouldWrite;
            if ("event".equals(tag)) {
                // The window closes at the event period plus extra and opens 10 s earlier. For
                // example, a period of 60 with extra 0 gives 50 to 60 s.
                builder.setTrigger(Trigger.executionWindow((int) (PushConfig.getEventPeriod(context) - 10 + extra), (int) (PushConfig.getEventPeriod(context) + extra)));
                // An "event" job is written only when neither bit 2 nor bit 4 is set, so a pending
                // network job also suppresses it.
                synchronized (lock) {
                    shouldWrite = (scheduledFlags & 6) == 0;
                    // When shouldWrite is false, the flags are ORed with themselves and stay
                    // unchanged.
                    setScheduledFlags(scheduledFlags | (shouldWrite ? 2 : scheduledFlags));
                }
            } else {
                // For example, an extra of 3 gives a window of 8 to 13 s.
                builder.setTrigger(Trigger.executionWindow((int) (5 + extra), (int) (10 + extra)));
                synchronized (lock) {
                    shouldWrite = (scheduledFlags & 4) == 0;
                    setScheduledFlags(scheduledFlags | (shouldWrite ? 4 : scheduledFlags));
                }
            }
            // Dispatch is skipped when the bit was already set, so repeated calls queue only one
            // job per kind.
            if (shouldWrite) {
                dispatcher.schedule(builder.build());
            }
        }
    }


    /**
     * Háttérszálon futtatja a hálózati műveleteket, majd jelzi a taszk befejezését.
     *
     * @param jobParameters ütemező paraméterek a hívásból
     * @return false, ha a PushManager nincs inicializálva, egyébként true
     */
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        // Returning false tells the dispatcher that no work is still running for this job.
        if (PushManager.getInstance() == null) {
            PushUtils.logInfo("[JOB][NETWORK]PushFcmTaskService PushManager not initialized");
            return false;
        }
        PushUtils.logInfo("[JOB][NETWORK]PushFcmTaskService onStartJob started");
        // The queued job of this kind has started, so addNetworkTask may queue the next one.
        // The recurring "setup" job stays queued and keeps its bit.
        String tag = jobParameters.getTag();
        synchronized (lock) {
            setScheduledFlags(scheduledFlags & ~("event".equals(tag) ? 2 : "setup".equals(tag) ? 0 : 4));
        }
        try {
            new Thread() {
                @Override
                public void run() {
                    boolean hasRepeat = PushJobManager.getInstance().runNetworkJob();
                    // runNetworkJob returns true when done. The second argument asks for a retry,
                    // so a false result reschedules the job under its retry strategy.
                    jobFinished(jobParameters, !hasRepeat);
                    PushUtils.logInfo("[JOB][NETWORK]PushFcmTaskService onStartJob finished");
                }
            }.start();
        } catch (Throwable e) {
            PushUtils.logException(e);
        }
        // Returning true keeps the job open until the thread calls jobFinished.
        return true;
    }

    /**
     * A taszk leállításának kezelése.
     *
     * @param params ütemező paraméterek a hívásból
     * @return mindig false
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        PushUtils.logInfo("[JOB][NETWORK]PushFcmTaskService onStopJob");
        // Returning false means a job stopped mid-run is not rescheduled by this answer.
        return false;
    }

}

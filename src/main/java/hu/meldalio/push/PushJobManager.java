package hu.meldalio.push;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;

import hu.meldalio.push.event.EventReportJob;
import hu.meldalio.push.handler.PayloadHandler;
import hu.meldalio.push.job.ConfirmationJob;
import hu.meldalio.push.job.RegistrationJob;
import hu.meldalio.push.model.PushJob;
import hu.meldalio.push.storage.PushDatabase;
import hu.meldalio.push.support.PushUtils;

/**
 * Job dispatcher singleton holder
 * Wraps dispatcher to register jobs
 */
public class PushJobManager {

    /**
     * Sync operations for each jobs
     */
    private final static Object lock = new Object();

    /**
     * Only one instance to produce
     * and avoid parallel job invocation
     */
    private static class SingletonHolder {
        /**
         * This gives instance until the application process be terminated
         */
        private static final PushJobManager instance = new PushJobManager();
    }

    /**
     * Job dispatcher
     */
    private FirebaseJobDispatcher dispatcher;

    /**
     * Private ctor
     */
    private PushJobManager() {
    }

    /**
     * Getter of instance
     * @return singleton instance
     */
    public static PushJobManager getInstance() {
        // The holder class is initialized by the JVM on the first call. That gives lazy,
        // thread-safe creation without explicit locking.
        return PushJobManager.SingletonHolder.instance;
    }

    /**
     * Runs jobs to be started from background thread<br/>
     * Order of running:<br/>
     * <ol>
     *     <li>Registration: in case of success assume to continue</li>
     *     <li>Confirmation: in case of success assume to continue</li>
     *     <li>PushJob: in case of success assume to continue</li>
     *     <li>PayloadHandler: in case of success assume to continue</li>
     *     <li>EventReportJob</li>
     * </ol>
     * @return true if job finished and succeeded
     */
    public boolean runNetworkJob() {
        // Sync to avoid parallel run
        synchronized (lock) {
            // Requires PushManager.initialize to have run. Before that, getInstance() returns null
            // and the next lines fail.
            PushUtils.logInfo("[JOB][NETWORK]PushJobManager run started");
            PushManager manager = PushManager.getInstance();
            Context context = manager.getContext();
            PushDatabase database = manager.getDatabase();
            boolean registrationSucceed = false;
            boolean confirmationSucceeded = false;
            boolean pushSucceeded = false;
            // Each step runs only if the previous one returned true. A failed registration skips
            // every later step.
            registrationSucceed = RegistrationJob.register(context, database);
            if (registrationSucceed) {
                confirmationSucceeded = ConfirmationJob.confirm(context, database);
            }
            if (confirmationSucceeded) {
                pushSucceeded = PushJob.run(context, database);
            }
            if (pushSucceeded) {
                // The result of PushJob is overwritten here. From this point pushSucceeded means
                // both PushJob and PayloadHandler succeeded.
                pushSucceeded = PayloadHandler.sendStoredData(context, database);
            }
            // Because of the short-circuit &&, the event report runs only when every earlier step
            // succeeded. Otherwise it is skipped and false is returned.
            pushSucceeded = pushSucceeded && EventReportJob.runEventReport(context, database);
            PushUtils.logInfo("[JOB][NETWORK]PushJobManager run finished");
            return pushSucceeded;
        }
    }

    /**
     * Dispatcher to run this or another job
     * @param context to create dispatcher with
     * @return dispatcher
     */
    public FirebaseJobDispatcher getDispatcher(Context context) {
        // Created once and reused afterwards. Contexts passed in later calls are ignored.
        if (dispatcher == null) {
            dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        }
        return dispatcher;
    }

}

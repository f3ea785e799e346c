/*
 * Android service that owns one workout session and is both started and bound. onStartCommand
 * actions and the binder stub both lead to startSession, startTraining, pauseTraining or
 * stopTraining, which under one static lock drive SessionState, LocationSensor, SessionTracker,
 * the wake lock, the foreground notification and SummaryBroadcaster. WARMUP must arrive first: it
 * builds these objects from the parceled state, and until then startTraining and pauseTraining
 * return early and stopTraining only stops the service. SessionTracker reports laps, plan parts
 * and plan completion back through the SessionListener methods. An AudioReceiver stays registered
 * from onCreate to onDestroy.
 */
package hu.meldalio.futotars.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.support.v4.app.TaskStackBuilder;

import hu.meldalio.futotars.TrainingInterface;
import hu.meldalio.futotars.activities.TrainingResultActivity;
import hu.meldalio.futotars.audio.AudioReceiver;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanPartEntry;
import hu.meldalio.futotars.collection.model.workout.sensor.GPSSignal;
import hu.meldalio.futotars.collection.model.workout.sensor.LocationSensor;
import hu.meldalio.futotars.collection.model.workout.session.SessionInfo;
import hu.meldalio.futotars.collection.model.workout.session.SessionState;
import hu.meldalio.futotars.collection.model.workout.session.SessionTracker;
import hu.meldalio.futotars.collection.model.workout.summary.Summary;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryDistance;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryPlan;
import hu.meldalio.futotars.collection.model.workout.summary.calorie.CalorieCalculator;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.NotificationHelper;
import hu.meldalio.futotars.util.WakeLockHolder;

import java.util.List;

public class TrainingService extends Service implements SessionTracker.SessionListener {
    /**
     * Static, so every entry point that takes it, from intents or the binder, runs one at a time.
     */
    private static final Object lock = new Object();

    private GPSSignal gpsSignal;
    private WakeLockHolder wakeLock;
    private CalorieCalculator summaryCalculator;
    private SessionTracker sessionTracker;
    private LocationSensor sensorTracker;
    private SessionState sessionState;
    private SummaryBroadcaster broadcaster;
    private BroadcastReceiver audioReceiver;

    /**
     * The stub's stop pauses the session, and reset ends it completely.
     */
    private final IBinder binder = new TrainingInterface.TrainingStub() {
        @Override
        public void start() {
            startTraining();
        }

        @Override
        public void stop() {
            pauseTraining();
        }

        @Override
        public void reset() {
            stopTraining();
        }

        @Override
        public SessionInfo getSessionInfo(long modificationTime) {
            // Each call refreshes elapsed time and runs sessionTracker.finish before taking the
            // snapshot; any exception is logged and null returned, the same result as before
            // WARMUP.
            try {
                if (sessionState != null)
                    sessionState.updateElapsed();
                if (sessionTracker != null) {
                    sessionTracker.finish();
                    return new SessionInfo(modificationTime, sessionState, sessionTracker, gpsSignal);
                }
                return null;
            } catch (Exception ex) {
                AppLogger.logException(ex);
                return null;
            }
        }

        @Override
        public Summary getSummary() {
            if (sessionState != null)
                sessionState.updateElapsed();

            // Null until WARMUP has created a tracker.
            return sessionTracker == null ? null : sessionTracker.finishSummary();
        }

        // 0: not started, 1: running, 2: paused, 3: stopped
        @Override
        public int getStatus() {
            // A createdOn of 0 counts as not started, and paused is tested before running, so a
            // paused session reports 2.
            if (sessionState == null || sessionState.getCreatedOn() == 0) return 0;
            if (sessionState.isPaused()) return 2;
            if (sessionState.isRunning()) return 1;
            return 3;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        AppLogger.logInfo("TrainingService", " onCreate Called");
        // Registered once per service instance and unregistered in onDestroy.
        if (audioReceiver == null) audioReceiver = AudioReceiver.register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.logInfo("TrainingService", " onStartCommand Called");
        // Unknown actions are ignored; START and RESUME both call startTraining, which decides on
        // its own whether this is a resume.
        if (intent != null && intent.getAction() != null){
            if ("WARMUP".equals(intent.getAction())) startSession((SessionState) intent.getParcelableExtra("state"));
            if ("START".equals(intent.getAction())) startTraining();
            if ("RESUME".equals(intent.getAction())) startTraining();
            if ("PAUSE".equals(intent.getAction())) pauseTraining();
            if ("STOP".equals(intent.getAction())) stopTraining();
        }
        // START_NOT_STICKY: if the process is killed, Android does not recreate the service to
        // redeliver a null intent.
        return Service.START_NOT_STICKY;
    }

    private void startSession(SessionState state) {
        synchronized (lock) {
            Location lastKnownLocation = null;
            // A new session is built only when none exists or the previous one is completed;
            // otherwise the passed state is ignored and only the start-location step below runs.
            if (sessionState == null || sessionState.isCompleted()) {
                sessionState = state;
                wakeLock = new WakeLockHolder(this);
                broadcaster = new SummaryBroadcaster(getApplicationContext(), sessionState);
                gpsSignal = new GPSSignal(getApplicationContext(), state.getSportId(), 3);
                // Without a user, summaryCalculator keeps its previous value, which is null for
                // the first session.
                if (state.getUser() != null)
                    summaryCalculator = new CalorieCalculator(getApplicationContext(), sessionState.getSportId(), state.getUser().getGenderEnum(), state.getUser().getWeight());
                sessionTracker = new SessionTracker(getApplicationContext(), sessionState, summaryCalculator, sessionState.getPlanParts(), broadcaster);

                sessionTracker.setListener(this);
                sensorTracker = new LocationSensor(getApplicationContext(), sessionState, sessionTracker, gpsSignal);

                // The start location is copied into a Location once and cleared from the state, so
                // a later WARMUP passes null instead.
                if (state.getStartLocation() != null) {
                    lastKnownLocation = new Location("LastLocation");
                    lastKnownLocation.setLatitude(state.getStartLocation().latitude);
                    lastKnownLocation.setLongitude(state.getStartLocation().longitude);
                    state.setStartLocation(null);
                }
            }

            // Called on every WARMUP, after a session exists; with an existing session the
            // argument is null.
            sensorTracker.ensureStartLocation(lastKnownLocation);
        }
    }

    private void startTraining() {
        synchronized (lock) {
            if (sessionState == null) return;
            // A started but unpaused session is already running, so a repeated start or resume
            // returns without effect.
            boolean resume = sessionState.isStarted();

            if (resume && !sessionState.isPaused()) return;

            sessionState.start(0);
            wakeLock.setHeld(true);
            sensorTracker.pause();
            sessionTracker.finish();

            if (resume)
                broadcaster.broadcastResumed(sessionTracker.finishSummary());
            else {
                broadcaster.broadcastStarted(sessionTracker.finishSummary());
                // Only a first start broadcasts the initial plan part, which also arms the beep
                // for a timed first part.
                onPlanPartFinished(sessionTracker.getSessionSummary(), sessionTracker.getPlans(), sessionTracker.getPlanParts());
            }
            // The minute timer is started again on every start or resume, because pauseTraining
            // cancels it.
            broadcaster.scheduleMinuteBroadcast(sessionTracker.finishSummary(), 60);
            updateForeground();
            AppLogger.logInfo("TrainingService", " STARTED");
        }
    }

    private void pauseTraining() {
        synchronized (lock) {
            // Only a running session can be paused; any other state is ignored.
            if (sessionState == null || !sessionState.isRunning()) return;
            sessionState.pause(0);
            sensorTracker.resume();
            updateForeground();
            broadcaster.broadcastPaused(sessionTracker.finishSummary());
            // No minute broadcasts or beeps are sent while paused; startTraining schedules them
            // again.
            broadcaster.cancelTimers();
            AppLogger.logInfo("TrainingService", " PAUSED", sessionTracker.getSessionSummary());
        }
    }

    private void stopTraining() {
        synchronized (lock) {
            if (sessionState == null) {
                stopSelf();
                return;
            }
            // A started, unfinished session is finished, saved and handed to the result screen.
            // One that was warmed up but never started is discarded with its objects. A completed
            // one only leads to stopSelf.
            if (!sessionState.isCompleted() && sessionState.isStarted()) {
                AppLogger.logInfo("service stop> state stopp");
                // The state is finished first, so the updateForeground call below takes its
                // stopForeground branch.
                sessionState.finish(0);
                AppLogger.logInfo("service stop> mSensorLocation stopp");
                sensorTracker.stop();
                AppLogger.logInfo("service stop> mSession save");
                sessionTracker.save(true);
                AppLogger.logInfo("service stop> broadcastStopped");
                broadcaster.broadcastStopped(sessionTracker.finishSummary(), sessionTracker.getDistances());
                AppLogger.logInfo("service stop> stopMinuteBroadcast");
                broadcaster.cancelTimers();
                AppLogger.logInfo("service stop> TaskStackBuilder");
                // open the result screen on top of its parent activity stack
                TaskStackBuilder taskBuilder = TaskStackBuilder.create(getApplicationContext());
                taskBuilder.addParentStack(TrainingResultActivity.class);
                taskBuilder.addNextIntent(NotificationHelper.createResultIntent(getApplicationContext(), sessionState.getSessionId()));
                taskBuilder.startActivities();

                AppLogger.logInfo("service stop >mWakeHandler stopp");
                wakeLock.release();

                AppLogger.logInfo("service stop> showForegroundNotification");
                updateForeground();
                // The finished tracker and state stay in their fields, so getSummary and
                // getSessionInfo still return them until the service is destroyed.
                AppLogger.logInfo("TrainingService", " STOPPED ", sessionTracker.getSessionSummary(), "--LAPS--", sessionTracker.getDistances());
            } else if (!sessionState.isCompleted()) {
                broadcaster.cancelTimers();
                broadcaster = null;
                gpsSignal = null;
                summaryCalculator = null;
                sessionTracker = null;
                sensorTracker.stopLocationUpdates();
                sensorTracker = null;
                sessionState = null;
                wakeLock.release();
            }
            stopSelf();
        }
    }

    /**
     * Requires a non-null sessionState; using the same notification id 100 each time makes updates
     * replace the notification instead of adding new ones.
     */
    private void updateForeground() {
        if (sessionState.isCompleted())
            stopForeground(true);
        else
            startForeground(100, NotificationHelper.buildServiceNotification(this, sessionState, sessionTracker.finishSummary()).build());
    }

    @Override
    public void onLapFinished(Summary summary, List<SummaryDistance> lap) {
        sessionState.updateElapsed();
        broadcaster.broadcastLap(summary);
    }

    @Override
    public void onPlanFinished() {
        // The completed check keeps a repeated plan-finished callback from stopping the session
        // twice.
        if (!sessionState.isCompleted()) stopTraining();
    }

    @Override
    public void onPlanPartFinished(Summary summary, List<SummaryPlan> laps, List<TrainingPlanPartEntry> parts) {
        // Only sessions with a nonzero training plan day id and at least one lap are broadcast,
        // which meets broadcastPlanPart's need for a non-empty laps list.
        if (sessionState != null && sessionState.getTrainingPlanDayId() != 0 && laps.size() > 0)
            broadcaster.broadcastPlanPart(summary, laps, parts);
    }

    @Override
    public void onTimePlanPartUpdated(SummaryPlan plan) {
        // Passes the part's remaining time: a duration of 300000 with 120000 elapsed gives 180000.
        sensorTracker.scheduleLocation(plan.getPlanPart().getDuration() - plan.getElapsedTime(System.currentTimeMillis()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the receiver registered in onCreate.
        unregisterReceiver(audioReceiver);
        audioReceiver = null;
    }
}

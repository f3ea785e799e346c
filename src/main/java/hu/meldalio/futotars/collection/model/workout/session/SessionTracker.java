/*
 * Keeps the live record of one training session. Under one lock, each location point is stored,
 * folded into the session, lap and plan-part summaries, and passed to the calorie calculator. When
 * a lap or plan part completes, the returned summary becomes the current one, and the
 * SessionListener is told after the lock is released. Saves go through TrainingSessionDao, at most
 * every ten seconds unless forced. Trackers built from a TrainingSession carry only state and
 * summary, and toTrainingSession maps them back to that model.
 */
package hu.meldalio.futotars.collection.model.workout.session;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.dao.TrainingSessionDao;
import hu.meldalio.futotars.collection.model.plan.TrainingPlanPartEntry;
import hu.meldalio.futotars.collection.model.user.UserProfileModel;
import hu.meldalio.futotars.collection.model.workout.sensor.LocationPoint;
import hu.meldalio.futotars.collection.model.workout.summary.Summary;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryDistance;
import hu.meldalio.futotars.collection.model.workout.summary.SummaryPlan;
import hu.meldalio.futotars.collection.model.workout.summary.calorie.CalorieCalculator;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.services.SummaryBroadcaster;
import hu.meldalio.futotarsbackend.model.TrainingSession;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks a training session: collects location points and keeps the session, lap and plan summaries.
 */
public class SessionTracker {
    /**
     * Summary data for the entire session.
     */
    protected Summary summary;
    /**
     * Current session state (paused, started, ...)
     */
    protected SessionState state;
    /**
     * Current lap-distance data.
     */
    protected SummaryDistance distance;
    protected List<SummaryDistance> distances;
    /**
     * Recorded location points.
     */
    protected List<LocationPoint> points;
    /**
     * Current plan data.
     */
    protected SummaryPlan plan;
    protected List<SummaryPlan> plans;
    /**
     * Handed to advancePlan on each point; an empty list together with a finished plan summary
     * marks the whole plan as done.
     */
    protected List<TrainingPlanPartEntry> planParts;
    protected List<Object> pendingItems;
    public long sessionKey;
    /**
     * User description of the session.
     */
    protected String userComment;

    protected SessionListener listener;

    protected CalorieCalculator summaryRecorder;

    // guards the summary calculations
    protected final Object lock = new Object();

    protected Context context;

    /**
     * Time of the last save.
     */
    protected long lastSaveTime;

    protected boolean manualEntry;

    protected SummaryBroadcaster service;

    protected long timeOffset;

    protected long durationOffset;

    protected long deleted;

    /**
     * Holds only the given state and summary; the lists stay null, so this tracker cannot take
     * location points.
     */
    public SessionTracker(SessionState state, Summary summary) {
        this.state = state;
        this.summary = summary;
    }

    /**
     * Starts with one lap summary and one plan summary, each current and already in its list. Plan
     * parts are copied into a copy-on-write list, which stays empty when the array is null.
     * Copy-on-write lists let readers such as SessionInfo iterate while points are added. Without
     * a context, save never writes.
     */
    public SessionTracker(CalorieCalculator summaryRecorder, TrainingPlanPartEntry[] trainingPlanParts) {
        this.summaryRecorder = summaryRecorder;

        planParts = new CopyOnWriteArrayList<TrainingPlanPartEntry>();

        if (trainingPlanParts != null) {
            planParts.addAll(Arrays.asList(trainingPlanParts));
        }

        summary = new Summary(summaryRecorder);

        points = new CopyOnWriteArrayList<LocationPoint>();

        pendingItems = new CopyOnWriteArrayList<Object>();

        distance = new SummaryDistance(summaryRecorder);
        distances = new CopyOnWriteArrayList<SummaryDistance>();
        distances.add(distance);

        plan = new SummaryPlan(summaryRecorder, planParts);
        plans = new CopyOnWriteArrayList<SummaryPlan>();
        plans.add(plan);
    }
    /**
     * The context set here is what lets save write to the provider.
     */
    public SessionTracker(Context context, SessionState state, CalorieCalculator summaryRecorder, TrainingPlanPartEntry[] trainingPlanParts, SummaryBroadcaster service) {
        this(summaryRecorder, trainingPlanParts);
        this.service = service;
        this.state = state;
        this.context = context;
    }

    /**
     * Builds a tracker for a stored session. The id, sport id, manual-entry flag and summary
     * values are unboxed without null checks, so each must be present or a NullPointerException is
     * thrown. The optional ids and start position are set only when present, and the lap, plan and
     * point lists stay null.
     */
    public SessionTracker(TrainingSession trainingSession, UserProfileModel user) {
        state = new SessionState(trainingSession.getId().longValue(), trainingSession.getSportId().intValue(), user);
        if (trainingSession.getCustomTrainingId() != null)
            state.setCustomTrainingId(trainingSession.getCustomTrainingId().longValue());
        if (trainingSession.getRaceId() != null)
            state.setRaceId(trainingSession.getRaceId().longValue());
        state.setMovementType(trainingSession.getMovementTypeEnum());
        if (trainingSession.getStartLat() != null && trainingSession.getStartLong() != null)
            state.setStartLocation(new LatLng(trainingSession.getStartLat().doubleValue(), trainingSession.getStartLong().doubleValue()));
        if (trainingSession.getTrainingPlanDayId() != null)
            state.setTrainingPlanDayId(trainingSession.getTrainingPlanDayId().longValue());

        setManualEntry(trainingSession.getIsManualEntry().booleanValue());

        summary = new Summary();
        summary.setAvgSpeed(trainingSession.getAvgSpeed().intValue());
        summary.setCalories(trainingSession.getCalories().floatValue());
        summary.setStartTime(trainingSession.getStartedOn().longValue());
        summary.setStopTime(trainingSession.getCompletedOn().longValue());
        summary.setDistance(trainingSession.getDistance().floatValue());
        summary.setTotalAscent(trainingSession.getElevation().floatValue());
        summary.setTotalTimeSeconds(trainingSession.getTotalTime().intValue());
        summary.setMaxSpeed(trainingSession.getMaxSpeed().intValue());

        setUserComment(trainingSession.getUserComment());
    }

    /**
     * Looks up the owning user profile through UserManager before delegating.
     */
    public SessionTracker(TrainingSession trainingSession) {
        this(trainingSession, UserManager.getInstance().getUserProfile(trainingSession.getUserId().longValue()));
    }

    public String getUserComment() {
        return userComment;
    }

    public void setUserComment(String userComment) {
        this.userComment = userComment;
    }

    /**
     * Refreshes and saves through finish, then returns the tracker's own summary object, not a
     * copy.
     */
    public Summary finishSummary() {
        finish();
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    public Summary getSessionSummary() {
        return summary;
    }

    /**
     * Returns the live list, so callers see laps added later.
     */
    public List<SummaryDistance> getDistances() {
        return distances;
    }

    /**
     * Refreshes the current lap, plan and session summaries and saves the session.
     */
    public void finish() {
        synchronized (lock) {
            if (distance != null)
                distance.refresh();
            if (plan != null)
                plan.refresh();
            summary.refresh();

            // Not forced, so within ten seconds of the previous save nothing is written.
            save(false);
        }
    }

    /**
     * Add points into the summary structure.
     *
     * @param point - location and sensor data
     */
    public void addLocationPoint(LocationPoint point) {
        // Outcome flags are set under the lock and acted on after it, so listener callbacks run
        // without the lock held.
        boolean onLapFinished = false;
        boolean onPlanPartFinished = false;
        boolean onPlanFinished = false;
        boolean onTimePlanPartUpdated = false;

        synchronized (lock) {
            // The first recorded point becomes the start location unless one is already set, for
            // example from a stored session.
            if (state != null && state.getStartLocation() == null)
                state.setStartLocation(point.position);

            points.add(point);

            summary.appendLocation(point);


            // A non-null result is a new lap summary that becomes the current one; the lap event
            // is flagged only when a listener is set.
            SummaryDistance d = distance.splitIntoLaps(point, distances);

            if (d != null) {
                distance = d;
                onLapFinished = listener != null;
            }

            SummaryPlan p = plan.advancePlan(point, planParts, plans);

            if (p != null) {
                plan = p;
                onPlanPartFinished = listener != null;
            }

            // The plan counts as finished once no plan parts remain and the current plan summary
            // reports finished.
            onPlanFinished = planParts.size() == 0 && plan.isFinished() && listener != null;

            // True on every point while the current plan part has a duration goal, so the listener
            // gets time-based progress per point.
            onTimePlanPartUpdated = listener != null && plan != null && plan.getPlanPart() != null && plan.getPlanPart().hasDuration();

            if (summaryRecorder != null)
                summaryRecorder.addLocationPoint(point);

            // Throttled save: point updates write at most once per ten seconds.
            save(false);

            AppLogger.logInfo("Location Added");
        }

        // A finished plan takes precedence: lap, part and time-part events from the same point are
        // not sent.
        if (onPlanFinished) {
            AppLogger.logInfo("Location onPlanFinished");
            for (SummaryPlan sp : plans)
                AppLogger.logInfo("time:", sp.getTotalTimeSeconds(), ",distance:", sp.getDistance(), ",calories:", sp.getCalories());
            correctSummaryTotals();

            listener.onPlanFinished();
        } else {
            if (onLapFinished) {
                AppLogger.logInfo("Location onLapFinished");
                listener.onLapFinished(summary, distances);
            }
            if (onPlanPartFinished) {
                AppLogger.logInfo("Location onPlanPartFinished");
                listener.onPlanPartFinished(summary, plans, planParts);
            }
            if (onTimePlanPartUpdated) {
                AppLogger.logInfo("Location onTimePlanPartUpdated");
                listener.onTimePlanPartUpdated(plan);
            }

        }
    }

    /**
     * When the finished plan has goals of a single kind, replaces that summary total with the planned total.
     */
    private void correctSummaryTotals() {
        // Sums the distance, duration and elevation-gain goals of every plan part. A summary total
        // is overwritten only when exactly one sum is above 0, and the elevation-gain sum goes
        // into calories. Example: two parts with distance goals 2000 and 3000 and no other goals
        // set the summary distance to 5000. A plan mixing distance and duration goals changes
        // nothing.
        if (plan.isFinished()) {
            long time = 0;
            float distance = 0;
            float calories = 0;

            for (SummaryPlan sp : plans) {
                if (sp.getPlanPart().hasDistance())
                    distance += sp.getPlanPart().getDistance();
                if (sp.getPlanPart().hasDuration())
                    time += sp.getPlanPart().getDuration();
                if (sp.getPlanPart().hasElevationGain())
                    calories += sp.getPlanPart().getElevationGain();
            }

            if (distance > 0 && time == 0 && calories == 0) {
                AppLogger.logInfo("correct summary distance", summary.getDistance(), ",to:", distance);
                summary.setDistance(distance);
            }
            if (time > 0 && distance == 0 && calories == 0) {
                AppLogger.logInfo("correct summary time", summary.getTotalTime(), ",to:", time);

                summary.setTotalTime(time);
            }
            if (calories > 0 && distance == 0 && time == 0) {
                AppLogger.logInfo("correct summary calories", summary.getCalories(), ",to:", calories);
                summary.setCalories(calories);
            }
        }
    }

    public List<LocationPoint> getPoints() {
        return points;
    }

    /**
     * Saves the session when forced or at most every 10 seconds; points with a POI are then removed from the list.
     */
    public void save(boolean force) {
        AppLogger.logInfo("save request start:", force);
        // Writes only with a context and a started state, and a lastSaveTime of 0 lets the first
        // request through. Example: after a save at 20000 ms, a request at 28000 is skipped (8000
        // is not over 10000) and one at 30001 writes. lastSaveTime is set before writing, so a
        // failed save still waits the full interval.
        if (context != null && state != null && state.isStarted() &&
                (force || lastSaveTime == 0 || System.currentTimeMillis() - lastSaveTime > 10000L)) {

            AppLogger.logInfo("save start");
            lastSaveTime = System.currentTimeMillis();

            boolean saved = TrainingSessionDao.saveSessionToProvider(context, state, this);

            // Iterates a copy. Points with a POI leave the list only once saveSessionToProvider has
            // saved them; after a failed save they stay for the next one.
            for (LocationPoint tp : points.toArray(new LocationPoint[points.size()])) {
                if (saved && tp.hasPoi())
                    points.remove(tp);
            }

            AppLogger.logInfo("save end");
        }

        AppLogger.logInfo("save request end:", force);
    }


    public long getSessionId() {
        // 0 when there is no state.
        return state != null ? state.getSessionId() : 0;
    }

    public SessionState getState() {
        return state;
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    public boolean isManualEntry() {
        return manualEntry;
    }

    public void setManualEntry(boolean manualEntry) {
        this.manualEntry = manualEntry;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setDeleted(long deleted) {
        this.deleted = deleted;
    }

    public long getSortValue() {
        return durationOffset;
    }

    public void setDurationOffset(long durationOffset) {
        this.durationOffset = durationOffset;
    }

    public List<SummaryPlan> getPlans() {
        return plans;
    }

    public List<TrainingPlanPartEntry> getPlanParts() {
        return planParts;
    }

    public TrainingSession toTrainingSession() {
        TrainingSession trainingSession = new TrainingSession();
        // A positive id came from the backend; 0 or the negative id set by SessionState.start is
        // sent as a client id instead.
        if (state.getSessionId() > 0)
            trainingSession.setId(state.getSessionId());
        else
            trainingSession.setClientId(state.getSessionId());
        trainingSession.setSportId((long) state.getSportId());
        // Ids of 0 mean none and are left unset.
        if (state.getCustomTrainingId() > 0)
            trainingSession.setCustomTrainingId(state.getCustomTrainingId());
        if (state.getRaceId() > 0)
            trainingSession.setRaceId(state.getRaceId());
        // The state's user must be set, as it is dereferenced here.
        trainingSession.setUserId(state.getUser().getId());
        trainingSession.setMovementTypeEnum(state.getMovementType());

        if (state.getStartLocation() != null) {
            trainingSession.setStartLat(state.getStartLocation().latitude);
            trainingSession.setStartLong(state.getStartLocation().longitude);
        }

        if (state.getTrainingPlanDayId() > 0)
            trainingSession.setTrainingPlanDayId(state.getTrainingPlanDayId());
        trainingSession.setIsManualEntry(isManualEntry());
        trainingSession.setAvgSpeed((int) summary.getAvgSpeed());
        trainingSession.setCalories((double) summary.getCalories());
        trainingSession.setStartedOn(summary.getStartTime());
        trainingSession.setCompletedOn(summary.getStopTime());
        trainingSession.setDistance((double) summary.getDistance());
        trainingSession.setElevation((double) summary.getTotalAscent());
        trainingSession.setTotalTime((int) summary.getTotalTimeSeconds());
        trainingSession.setMaxSpeed((int) summary.getMaxSpeed());
        trainingSession.setUserComment(getUserComment());
        return trainingSession;
    }

    /**
     * Called from addLocationPoint after its lock is released, on whichever thread adds the point.
     */
    public interface SessionListener {
        void onLapFinished(Summary summarySession, List<SummaryDistance> distances);

        void onPlanPartFinished(Summary summarySession, List<SummaryPlan> planSummaries, List<TrainingPlanPartEntry> trainingPlanParts);

        void onPlanFinished();

        void onTimePlanPartUpdated(SummaryPlan trainingPlanPartEntry);
    }
}

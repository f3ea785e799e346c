/*
 * Holds a training session's identity, plan links and timing, and acts as a small state machine
 * driven by start, pause and finish timestamps. Started, paused, running and completed come from
 * the four timestamps, not from stored flags. Started means createdOn is set, paused means
 * pausedOn is later than resumedOn, and completed means completedOn is set. Elapsed time is
 * accumulatedTime from closed segments plus segmentTime for the open one, and updateElapsed folds
 * the open segment in on pause.
 */
package hu.meldalio.futotars.collection.model.workout.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import hu.meldalio.futotars.collection.model.plan.TrainingPlanPartEntry;
import hu.meldalio.futotars.collection.model.user.UserProfileModel;
import hu.meldalio.futotars.util.FormatUtils;
import hu.meldalio.futotarsbackend.model.TrainingSession;

/**
 * Current training session state
 */
public class SessionState implements Parcelable {
    protected long sessionId;
    protected int sportId;
    protected LatLng startLocation;
    protected UserProfileModel user;
    protected TrainingPlanPartEntry[] planParts;
    protected long trainingPlanDayId;
    protected long customTrainingId;
    protected long raceId;

    protected TrainingSession.MovementTypeEnumEnum movementType;

    /**
     * Timestamps are epoch milliseconds; 0 means the event has not happened, which the isX checks
     * rely on.
     */
    protected long createdOn;

    protected long pausedOn;

    protected long resumedOn;

    protected long completedOn;
    /**
     * Accumulated time of previous segments
     */
    protected long accumulatedTime;
    /**
     * Time since last resume
     */
    protected long segmentTime;
    /**
     * Minute-announcement drift correction (AnnouncementTracker); not parcelled.
     */
    protected long timeShift;

    public SessionState(int sportId, UserProfileModel user) {
        this.sportId = sportId;
        this.user = user;
    }

    public SessionState(long sessionId, int sportId, UserProfileModel user) {
        this.sessionId = sessionId;
        this.sportId = sportId;
        this.user = user;

    }
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Field order must match writeToParcel; timeShift is not read, so it is 0 after unparceling.
     */
    protected SessionState(Parcel in) {
        sessionId = in.readLong();
        sportId = in.readInt();

        startLocation = (LatLng) in.readParcelable(LatLng.class.getClassLoader());
        user = (UserProfileModel) in.readParcelable(UserProfileModel.class.getClassLoader());
        planParts = in.createTypedArray(TrainingPlanPartEntry.CREATOR);
        trainingPlanDayId = in.readLong();
        customTrainingId = in.readLong();
        raceId = in.readLong();

        createdOn = in.readLong();
        pausedOn = in.readLong();
        resumedOn = in.readLong();
        completedOn = in.readLong();
        accumulatedTime = in.readLong();
        segmentTime = in.readLong();

        movementType = (TrainingSession.MovementTypeEnumEnum) in.readSerializable();
    }

    /**
     * Acts only on a session that is not started or is paused; otherwise nothing changes. A now of
     * 0 or less means the current clock. The first start sets createdOn and resumedOn to the same
     * time and, while sessionId is 0, stores the negated start time. For example, start(1000)
     * gives sessionId -1000, which SessionTracker.toTrainingSession sends as a client id because
     * it is not positive. A later start only moves resumedOn past pausedOn, which ends the pause.
     */
    public void start(long now) {
        if (!isStarted() || isPaused()) {
            if (now <= 0) {
                now = System.currentTimeMillis();
            }

            if (!isStarted()) {
                createdOn = now;

                if (sessionId == 0) {
                    sessionId = -1 * now;
                }

                resumedOn = createdOn;
            } else {
                resumedOn = now;
            }
        }
    }

    /**
     * Only a running session pauses. Setting pausedOn first makes isPaused true, so updateElapsed
     * then adds segmentTime to accumulatedTime and zeroes it. The amount added is the segmentTime
     * last computed while running, since it is not recomputed once paused.
     */
    public void pause(long now) {
        if (isRunning()) {
            pausedOn = now > 0 ? now : System.currentTimeMillis();
            updateElapsed();
        }
    }

    /**
     * A second call keeps the first completion time. Once completedOn is set the session no longer
     * counts as running, so updateElapsed measures the last segment to completedOn rather than to
     * the clock.
     */
    public void finish(long now) {
        if (!isCompleted()) {
            completedOn = now > 0 ? now : System.currentTimeMillis();
            updateElapsed();
        }
    }

    /**
     * Running: the open segment is measured to the current clock. Completed: it is measured to
     * completedOn, but only if a segment is open or nothing has been counted yet, so finishing a
     * paused session (segmentTime 0, accumulated above 0) leaves the total alone. Paused: the open
     * segment moves into accumulatedTime. Example: start at 1000 and a running refresh at 31000
     * give segmentTime 30000; pausing then gives accumulatedTime 30000 and segmentTime 0.
     */
    public void updateElapsed() {
        if (isRunning()) {
            segmentTime = System.currentTimeMillis() - resumedOn;
        }

        if (isCompleted() && (segmentTime > 0 || getElapsedTime() == 0)) {
            segmentTime = completedOn - resumedOn;
        }
        if (isPaused()) {
            accumulatedTime += segmentTime;
            segmentTime = 0;
        }
    }

    public boolean isStarted() {
        return createdOn > 0;
    }

    public boolean isRunning() {
        return isStarted() && !isPaused() && !isCompleted();
    }

    public boolean isPaused() {
        // After a resume, resumedOn is later than pausedOn, so this turns false without pausedOn
        // being cleared.
        return pausedOn > resumedOn;
    }

    public boolean isCompleted() {
        return completedOn > 0;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public long getPausedOn() {
        return pausedOn;
    }

    public long getResumedOn() {
        return resumedOn;
    }

    public long getCompletedOn() {
        return completedOn;
    }

    public long getTotalTime() {
        return FormatUtils.metersToRoundedKm(getElapsedTime());
    }

    public long getElapsedTime() {
        return accumulatedTime + segmentTime;
    }

    public long getAccumulatedTime() {
        return accumulatedTime;
    }

    @Override
    public String toString() {
        return "CreatedOn:" + createdOn + " PausedOn:" + pausedOn + " ResumedOn:" + resumedOn + " CompletedOn:" + completedOn + " TotalTime:" + getTotalTime();
    }

    public static final Creator<SessionState> CREATOR = new Creator<SessionState>() {
        @Override
        public SessionState createFromParcel(Parcel in) {
            return new SessionState(in);
        }

        @Override
        public SessionState[] newArray(int size) {
            return new SessionState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getSportId() {
        return sportId;
    }

    public void setSportId(int sportId) {
        this.sportId = sportId;
    }

    /**
     * Order must stay in step with the Parcel constructor; movementType goes last as a
     * Serializable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        dest.writeInt(sportId);
        dest.writeParcelable(startLocation, flags);
        dest.writeParcelable(user, flags);
        dest.writeTypedArray(planParts, flags);
        dest.writeLong(trainingPlanDayId);
        dest.writeLong(customTrainingId);
        dest.writeLong(raceId);

        dest.writeLong(createdOn);
        dest.writeLong(pausedOn);
        dest.writeLong(resumedOn);
        dest.writeLong(completedOn);
        dest.writeLong(accumulatedTime);
        dest.writeLong(segmentTime);
        dest.writeSerializable(movementType);

    }

    public long getSessionId() {
        return sessionId;
    }

    public UserProfileModel getUser() {
        return user;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public void setCompletedOn(long completedOn) {
        this.completedOn = completedOn;
    }


    public void setAccumulatedTime(long milis) {
        accumulatedTime = milis;
    }

    public LatLng getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(LatLng startLocation) {
        this.startLocation = startLocation;
    }

    public TrainingPlanPartEntry[] getPlanParts() {
        return planParts;
    }

    public void setPlanParts(TrainingPlanPartEntry[] planParts) {
        this.planParts = planParts;
    }

    public long getTrainingPlanDayId() {
        return trainingPlanDayId;
    }

    public void setTrainingPlanDayId(long trainingPlanDayId) {
        this.trainingPlanDayId = trainingPlanDayId;
    }

    public long getCustomTrainingId() {
        return customTrainingId;
    }

    public void setCustomTrainingId(long customTrainingId) {
        this.customTrainingId = customTrainingId;
    }

    public long getRaceId() {
        return raceId;
    }

    public void setRaceId(long raceId) {
        this.raceId = raceId;
    }

    public void setMovementType(TrainingSession.MovementTypeEnumEnum type) {
        movementType = type;
    }

    public TrainingSession.MovementTypeEnumEnum getMovementType() {
        return movementType;
    }

    public long getTimeShift() {
        return timeShift;
    }

    public void setTimeShift(long timeShift) {
        this.timeShift = timeShift;
    }
}

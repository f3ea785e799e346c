/*
 * Tracks a workout against a training plan, one SummaryPlan per plan part, each part carrying an
 * optional distance, duration or calorie target. advancePlan divides each location point between
 * the current part and as many following parts as the point covers, consuming entries from the
 * front of the caller's planParts list and appending each new SummaryPlan to summaryPlans. Each
 * plan records its share through the base addSegment, and a plan becomes finished once all its
 * targets are within small tolerances. A static planLock serializes advancePlan and refresh across
 * all instances.
 */
package hu.meldalio.futotars.collection.model.workout.summary;

import android.os.Parcel;

import hu.meldalio.futotars.collection.model.plan.TrainingPlanPartEntry;
import hu.meldalio.futotars.collection.model.workout.sensor.LocationPoint;
import hu.meldalio.futotars.collection.model.workout.summary.calorie.CalorieCalculator;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.FormatUtils;

import java.util.List;

@SuppressWarnings("unused")
public class SummaryPlan extends Summary {

    private static final Object planLock = new Object();

    protected TrainingPlanPartEntry planPart;
    /**
     * Set once the part's targets are met in advancePlan and never cleared; it is not written to
     * the parcel, so a restored instance starts with false.
     */
    protected boolean finished = false;

    /**
     * Creates a SummaryPlan from parcel instance
     *
     * @param parcel the parcel
     */
    public SummaryPlan(Parcel parcel) {
        super(parcel);
        planPart = parcel.readParcelable(TrainingPlanPartEntry.class.getClassLoader());
        lastPoint = parcel.readParcelable(LocationPoint.class.getClassLoader());
    }

    /**
     * Creates a SummaryPlan for the first plan part, which is removed from the list
     */
    public SummaryPlan(CalorieCalculator calculator, List<TrainingPlanPartEntry> planParts) {
        // Takes the first entry and removes it from the caller's list, so repeated construction
        // walks through the plan; a null or empty list leaves planPart null, and advancePlan then
        // treats points as plain locations.
        super(calculator);
        if ((planParts != null) && (planParts.size() > 0)) {
            planPart = planParts.get(0);
            planParts.remove(0);
        }
    }

    private float caloriesFor(long durationMs, float distanceMeters) {
        if (calculator != null) {
            return calculator.getCalories(durationMs, distanceMeters);
        }
        return 0;
    }

    /**
     * Returns the distance the calculator gives for the calorie amount over the whole point, or 0
     * without a calculator.
     */
    private float caloriesForRange(long durationMs, float distanceMeters, float calories) {
        if (calculator != null) {
            return calculator.getDistanceForCalories(durationMs, distanceMeters, calories);
        }
        return 0;
    }

    @Override
    public void refresh() {
        synchronized (planLock) {
            updateSpeed();
        }
    }

    public SummaryPlan advancePlan(LocationPoint locationPoint, List<TrainingPlanPartEntry> planParts, List<SummaryPlan> summaryPlans) {
        synchronized (planLock) {
            if (planPart == null) {
                addLocation(locationPoint);
                return null;
            }

            // Set here because addSegment does not update lastPoint, and updateSpeed only computes
            // a speed when lastPoint is a run point.
            lastPoint = locationPoint;

            // calculates step speed
            float speed = locationPoint.getSpeed();//ms per m
            float totalDistance = locationPoint.getDistance();
            long totalDuration = locationPoint.getDuration();
            // A point with no distance and no duration adds nothing, although lastPoint has
            // already been replaced.
            if ((totalDistance == 0) && (totalDuration == 0)) {
                return null; // nothing to do
            }

            // calculates how much calories were burned over the whole point
            float totalCalories = caloriesFor(totalDuration, totalDistance);
            // contains the start time of current step
            long currentStartTime = locationPoint.timestamp - totalDuration;
            SummaryPlan nextSummaryPlan = this;
            // Each pass gives the current part as much of the rest of the point as it still needs;
            // the later target checks overwrite the values set by earlier ones, so with several
            // targets the calorie target decides.
            while (true) {
                // check the current plan part - distance
                float currentDistance = 0;
                long currentDuration = 0;
                float currentCalories = 0;
                if (nextSummaryPlan.planPart.hasDistance()) {
                    // Remaining part distance clamped to the range 0 to the rest of the point; for
                    // example a 1000 m target with 940 m covered and a 100 m point at 300 ms/m
                    // gives 60 m and 18000 ms.
                    currentDistance = nextSummaryPlan.planPart.getDistance() - nextSummaryPlan.distance;
                    if (currentDistance > 0) {

                    } else {
                        currentDistance = 0;
                    }

                    if (totalDistance > currentDistance) {

                    } else {
                        currentDistance = totalDistance;
                    }
                    currentDuration = (long) (currentDistance * speed);
                    currentCalories = caloriesFor(currentDuration, currentDistance);
                }

                // check the current plan part - duration
                if (nextSummaryPlan.planPart.hasDuration()) {
                    // Remaining part time, clamped to the rest of the point, with distance derived
                    // from it; zero speed or zero time gives zero distance and zero calories.
                    currentDuration = nextSummaryPlan.planPart.getDuration() - nextSummaryPlan.totalTime;
                    if (currentDuration <= 0) {
                        currentDuration = 0;
                    }
                    if (totalDuration > currentDuration) {
                        // duration is OK
                    } else {
                        currentDuration = totalDuration;
                    }
                    if ((speed > 0) && (currentDuration > 0)) {
                        currentDistance = currentDuration / speed;
                    } else {
                        currentDistance = 0;
                    }
                    if (currentDistance > 0) {
                        currentCalories = caloriesFor(currentDuration, currentDistance);
                    } else {
                        currentCalories = 0;
                    }
                }

                // check the current plan part - calories
                if (nextSummaryPlan.planPart.hasElevationGain()) {
                    // The calorie target is read from getElevationGain and compared with the
                    // calories this plan has accumulated; distance and time are then derived from
                    // the calories still needed.
                    currentCalories = nextSummaryPlan.planPart.getElevationGain() - nextSummaryPlan.calories;
                    if (currentCalories > 0) {

                    } else {
                        currentCalories = 0;
                    }
                    if (totalCalories > currentCalories) {
                        // ok
                    } else {
                        currentCalories = totalCalories;
                    }
                    currentDistance = caloriesForRange(totalDuration, totalDistance, currentCalories);
                    currentDuration = (long) (currentDistance * speed);
                }

                // subtracts current step from total value (remaining)
                totalDistance = totalDistance - currentDistance;
                totalDuration = totalDuration - currentDuration;
                totalCalories = totalCalories - currentCalories;

                // True when some of the point is left, meaning the current part took only its
                // share and the rest can go to the next part.
                boolean isEndOfPart = false;
                // checks if there is remaining value from the total
                if ((totalDistance > 0) || (totalDuration > 0) || (totalCalories > 0)) {
                    // summary plans remained
                    isEndOfPart = true;
                }

                // the end time of current step part (we use remaining duration from the original number)
                // and subtracts the total duration we remained with
                long currentEndTime = (isEndOfPart) ? locationPoint.timestamp - totalDuration : 0;

                // ads the segment to the summary plan
                nextSummaryPlan.addSegment(currentStartTime,
                        currentEndTime,
                        currentDuration,
                        currentDistance,
                        locationPoint.altitude, (isEndOfPart == true) ? 0 : locationPoint.getAltitudeChange());

                // Tolerances of 0.5 calorie, 500 ms and 1 m; absent targets report 0 remaining and
                // so count as met.
                if ((nextSummaryPlan.getRemainingCalories() < 0.5)
                        && (nextSummaryPlan.getRemainingTotalTime() < 500)
                        && (nextSummaryPlan.getRemainingDistance() < 1)
                        && !nextSummaryPlan.finished) {
                    nextSummaryPlan.finished = true;
                }

                // A new part starts only when this one is finished, some of the point is left and
                // the plan has entries left; the new plan gets the same calculator and takes the
                // next entry.
                if ((nextSummaryPlan.finished) && (isEndOfPart) && (planParts.size() > 0)) {
                    AppLogger.logInfo("isNotFinished", speed, "locationPoint.getDistance()", locationPoint.getDistance(), ",totalDistance:", totalDistance, ",totalElapsed:", totalDuration, ",totalCalories:", totalCalories);
                    AppLogger.logInfo("isNotFinished", speed, "locationPoint.getDistance()", locationPoint.getDistance(), ",currentDistance:", currentDistance, ",currentElapsed:", currentDuration, ",currentCalories:", currentCalories);
                    // the previous step was not the end of the plan. Add new step and continue
                    nextSummaryPlan = new SummaryPlan(calculator, planParts);
                    // the remaining distance/duration is the start time of the new step
                    currentStartTime = locationPoint.timestamp - totalDuration;
                    summaryPlans.add(nextSummaryPlan);
                } else {
                    // Otherwise the loop ends, and any part of the point still left is not
                    // assigned to another plan; the newest plan is returned, or null if no new
                    // plan was created.
                    if (!nextSummaryPlan.equals(this)) {
                        return nextSummaryPlan;
                    } else {
                        return null;
                    }
                }
            }
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // planPart and lastPoint follow the base fields, in the order the parcel constructor reads
        // them.
        parcel.writeParcelable(planPart, flags);
        parcel.writeParcelable(lastPoint, flags);
    }

    public static final Creator<SummaryPlan> CREATOR = new Creator<SummaryPlan>() {
        public SummaryPlan parseSummaryPlan(Parcel parcel) {
            return new SummaryPlan(parcel);
        }

        public SummaryPlan[] newSummaryPlanArray(int size) {
            return new SummaryPlan[size];
        }

        @Override
        public SummaryPlan createFromParcel(Parcel parcel) {
            return parseSummaryPlan(parcel);
        }

        @Override
        public SummaryPlan[] newArray(int size) {
            return newSummaryPlanArray(size);
        }
    };

    /**
     * Gets the plan part entry
     */
    public TrainingPlanPartEntry getPlanPart() {
        return planPart;
    }

    /**
     * What meterage is remaining
     */
    public float getRemainingDistance() {
        if (planPart != null && planPart.hasDistance()) {
            return planPart.getDistance() - getDistance();
        }
        return 0;
    }

    public float getRemainingCalories() {
        if (planPart != null && planPart.hasElevationGain()) {
            return planPart.getElevationGain() - getCalories();
        }
        return 0;
    }

    /**
     * Uses getElapsedTime with the given timestamp, which includes time since the last point,
     * whereas getRemainingTotalTime uses only the stored totalTime.
     */
    public long getRemainingTime(long startTime) {
        if (planPart != null && planPart.hasDuration()) {
            return planPart.getDuration() - getElapsedTime(startTime);
        }
        return 0;
    }

    public long getRemainingTimeSeconds(long startTime) {
        return FormatUtils.metersToRoundedKm(getRemainingTime(startTime));
    }

    /**
     * Used by advancePlan's finished check; 0 when the part has no duration target.
     */
    public long getRemainingTotalTime() {
        if (planPart != null && planPart.hasDuration()) {
            return planPart.getDuration() - getTotalTime();
        }
        return 0;
    }

    public boolean isFinished() {
        return finished;
    }
}

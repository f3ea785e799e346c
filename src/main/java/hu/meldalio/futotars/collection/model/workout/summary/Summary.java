package hu.meldalio.futotars.collection.model.workout.summary;

import android.os.Parcel;
import android.os.Parcelable;

import hu.meldalio.futotars.collection.model.workout.sensor.LocationPoint;
import hu.meldalio.futotars.collection.model.workout.summary.calorie.CalorieCalculator;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.FormatUtils;

/**
 * Summary of a workout.
 * It collects all necessary information about workout process.
 */
@SuppressWarnings("unused")
public class Summary implements Parcelable {

    /**
     * Static, so all Summary instances share this one lock. SummaryDistance and SummaryPlan lock
     * on their own static objects, so calls made through those subclasses are not serialized
     * against appendLocation or appendSegment.
     */
    private static final Object lock = new Object();
    /**
     * Copied by the copy constructor but not written to the parcel, so it does not survive
     * parceling.
     */
    public long localId;
    /**
     * Save-time stamps: pendingUpdated while a save is in progress, updated once it is stored.
     */
    public long pendingUpdated;
    protected long updated;

    // transient values
    /**
     * Calculates speed and calories
     */
    protected CalorieCalculator calculator;
    /**
     * The transient fields are not parcelled. After Summary(Parcel), calculator and lastPoint are
     * null, so refresh() sets speed to 0 and addSegment adds no calories.
     */
    protected LocationPoint lastPoint;
    protected float speed;
    protected long lastUpdateTime;
    protected long offsetTime;
    protected long sessionOffset;
    // persistent values
    protected long startTime;
    /**
     * 0 means "not set yet". addLocation and addSegment only fill startTime and stopTime while
     * they are still 0, so the first nonzero value is kept.
     */
    protected long stopTime;
    /**
     * Milliseconds. This is the sum of the durations of the appended points and segments, not the
     * wall-clock span from startTime to stopTime.
     */
    protected long totalTime;
    protected float distance;
    protected float avgSpeed;     // average speed
    protected float maxSpeed;     // maximum speed
    /**
     * 0 acts as "no reading yet", so the next altitude replaces it outright. A real altitude that
     * truncates to 0 (strictly between -1 and 1 m) is also replaced by the following reading.
     */
    protected double minAltitude;
    protected double maxAltitude;
    protected float totalAscent;
    protected float totalDescent;
    protected long totalSteps;        // Total Steps
    protected float avgSteps;
    protected float calories;
    protected float hydration;


    public Summary() {
    }

    public Summary(CalorieCalculator calculator) {
        this.calculator = calculator;
    }

    /**
     * Refresh the workout summary data with current time
     */
    public void refresh() {
        // updateSpeed reads lastPoint and writes speed, which appendLocation also changes, so it
        // runs under the same lock.
        synchronized (lock) {
            updateSpeed();
        }
    }

    /**
     * Update the current speed
     */
    protected void updateSpeed() {
        // Only a last point of type "run" keeps a live speed. Any other type, or no point at all,
        // shows 0.
        if (lastPoint != null && lastPoint.isType("run")) {
            recalculateAverages();
        } else {
            speed = 0;
        }
    }

    /**
     * Adds the location point to the summary
     *
     * @param locationPoint the collected location point
     */
    protected void addLocation(LocationPoint locationPoint) {
        // This is the arrival time on this device, not the point's timestamp. recalculateAverages
        // compares it with the current time to zero out stale speed.
        lastUpdateTime = System.currentTimeMillis();
        if (locationPoint.isType("start") && startTime == 0) {
            startTime = locationPoint.timestamp;
        }

        if (locationPoint.isType("stop") && stopTime == 0) {
            stopTime = locationPoint.timestamp;
        }

        totalTime += locationPoint.getDuration();
        // lastPoint must be assigned before recalculateAverages at the end, which derives the
        // current speed from it.
        lastPoint = locationPoint;
        distance += locationPoint.getDistance();

        // speed calculated from point speed, or from total time divided by distance
        // Also calculates in the calories burned
        if (calculator != null) {
            // Calories accumulate per point, but speed is replaced on every point rather than
            // summed.
            calories += calculator.getCalories(locationPoint.getDuration(), locationPoint.getDistance());
            speed = calculator.estimateEffectivePace(locationPoint.getDuration(), locationPoint.getDistance());
        } else {
            speed = locationPoint.getSpeed();
        }

        // statistics
        maxSpeed = Math.max(locationPoint.getSpeed(), maxSpeed);
        minAltitude = (int) minAltitude == 0 ? locationPoint.altitude : Math.min(locationPoint.altitude, minAltitude);
        maxAltitude = Math.max(locationPoint.altitude, maxAltitude);
        totalAscent += locationPoint.getAltitudeChange() > 0 ? locationPoint.getAltitudeChange() : 0;
        // Only negative changes are added here, so totalDescent is always zero or negative.
        totalDescent += locationPoint.getAltitudeChange() < 0 ? locationPoint.getAltitudeChange() : 0;

        // Runs last. Once totalTime is above 0 it overwrites the speed assigned above, because
        // lastPoint has just been set and lastUpdateTime is "now".
        recalculateAverages();
    }

    /**
     * Adds the location point to the summary
     *
     * @param locationPoint the collected location point
     */
    public void appendLocation(LocationPoint locationPoint) {
        synchronized (lock) {
            addLocation(locationPoint);
        }
    }

    /**
     * Adds the location point to the summary
     *
     * @param startTime  the segment start time in millis
     * @param stopTime   the segment stop time in millis if it was stopped, 0 otherwise
     * @param totalTime  the segment elapsed time in millis
     * @param distance   the segment distance in meters
     * @param altitude   the segment altitude in meters
     * @param totalAscent the totalAscent of this segment
     */
    protected void addSegment(long startTime, long stopTime, long totalTime, float distance, double altitude, float totalAscent) {
        if (this.startTime == 0) {
            this.startTime = startTime;
        }

        // A segment passing stopTime 0 leaves this at 0, so a later segment can still set it.
        if (this.stopTime == 0) {
            this.stopTime = stopTime;
        }

        this.totalTime += totalTime;

        this.distance += distance;

        AppLogger.logInfo("start:", this.startTime, ",end:", this.stopTime, ",totalTime:", this.totalTime, ", elapsed:", totalTime, ", distance: ", distance);

        // speed calculated from point speed, or from total time divided by distance
        if (calculator != null) {
            calories += calculator.getCalories(totalTime, distance);
            speed = calculator.estimateEffectivePace(totalTime, distance);
        } else {
            speed = FormatUtils.safeRatio(totalTime, distance);
        }
        avgSpeed = FormatUtils.safeRatio(this.totalTime, this.distance);

        // statistics
        maxSpeed = Math.max(speed, maxSpeed);
        minAltitude = (int) minAltitude == 0 ? altitude : Math.min(altitude, minAltitude);
        maxAltitude = Math.max(altitude, maxAltitude);
        // The last argument is signed. Negative values go into totalDescent, positive values into
        // totalAscent, and 0 changes neither.
        if (totalAscent < 0) {
            this.totalDescent += totalAscent;
        }

        if (totalAscent > 0) {
            this.totalAscent += totalAscent;
        }
    }

    /**
     * Adds the segment point to the summary
     *
     * @param startTime  the segment start time in millis
     * @param stopTime   the segment stop time in millis if it was stopped, 0 otherwise
     * @param totalTime  the segment elapsed time in millis
     * @param distance   the segment distance in meters
     * @param altitude   the segment altitude in meters
     * @param totalAscent the totalAscent of this segment
     */
    public void appendSegment(long startTime, long stopTime, long totalTime, float distance, double altitude, float totalAscent) {
        synchronized (lock) {
            addSegment(startTime, stopTime, totalTime, distance, altitude, totalAscent);
        }
    }

    /**
     * Recalculate the averages.
     */
    protected void recalculateAverages() {
        // While totalTime is 0, nothing is recalculated and the averages keep their previous
        // values.
        if (totalTime > 0) {
            // recalculates averages
            if (distance > 0) {
                avgSpeed = FormatUtils.safeRatio(totalTime, distance);
            }

            if (totalSteps > 0) {
                // Steps per second. For example, 1800 steps over 600000 ms gives 1800 / 600 = 3
                // steps/s.
                avgSteps = (float) (totalSteps / ((float) totalTime / 1000.0f));
            }

            // refresh the current speed from the last location reading, zero if it is older than 6 seconds
            if (lastPoint != null) {
                long now = System.currentTimeMillis();

                // If no point has arrived for 6000 ms, speed drops to 0. Before that, the time
                // since arrival is added to the last point's duration. For example, a 2000 ms
                // point received 3000 ms ago is rated as 5000 ms over its distance, so speed
                // decays between readings.
                if ((now - lastUpdateTime) >= 6000) {
                    speed = 0;
                } else {
                    // calculate the speed
                    long totalTimeIncludingLast = now - lastUpdateTime + lastPoint.getDuration();
                    if (calculator != null) {
                        speed = calculator.estimateEffectivePace(totalTimeIncludingLast, lastPoint.getDistance());
                    } else {
                        speed = FormatUtils.safeRatio(totalTimeIncludingLast, lastPoint.getDistance());
                    }
                }
            }
        }
    }

    /**
     * Creates a copy of summary.
     *
     * @param other the other summary
     */
    public Summary(Summary other) {
        // calculator and lastPoint are assigned by reference, so the copy shares those objects
        // with the original.
        lastUpdateTime = other.lastUpdateTime;
        startTime = other.startTime;
        offsetTime = other.offsetTime;
        stopTime = other.stopTime;
        totalTime = other.totalTime;
        distance = other.distance;
        speed = other.speed;
        avgSpeed = other.avgSpeed;
        maxSpeed = other.maxSpeed;
        minAltitude = other.minAltitude;
        maxAltitude = other.maxAltitude;
        totalAscent = other.totalAscent;
        totalDescent = other.totalDescent;
        totalSteps = other.totalSteps;
        avgSteps = other.avgSteps;
        calories = other.calories;
        hydration = other.hydration;
        sessionOffset = other.sessionOffset;
        calculator = other.calculator;
        lastPoint = other.lastPoint;
        localId = other.localId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Parcel fields are positional. This order must match Summary(Parcel) exactly, and
        // subclasses append their own fields after these.
        parcel.writeLong(startTime);
        parcel.writeLong(stopTime);
        parcel.writeFloat(distance);
        parcel.writeLong(totalTime);
        parcel.writeFloat(speed);
        parcel.writeFloat(avgSpeed);
        parcel.writeFloat(maxSpeed);
        parcel.writeDouble(minAltitude);
        parcel.writeDouble(maxAltitude);
        parcel.writeFloat(totalAscent);
        parcel.writeFloat(totalDescent);
        parcel.writeLong(totalSteps);
        parcel.writeFloat(avgSteps);
        parcel.writeFloat(calories);
        parcel.writeFloat(hydration);
    }

    /**
     * Creaeates a summary from Parcel
     *
     * @param parcel the parcel
     */
    public Summary(Parcel parcel) {
        // Reads in the same order writeToParcel writes. Transient fields and localId are left at
        // their defaults.
        startTime = parcel.readLong();
        stopTime = parcel.readLong();
        distance = parcel.readFloat();
        totalTime = parcel.readLong();
        speed = parcel.readFloat();
        avgSpeed = parcel.readFloat();
        maxSpeed = parcel.readFloat();
        minAltitude = parcel.readDouble();
        maxAltitude = parcel.readDouble();
        totalAscent = parcel.readFloat();
        totalDescent = parcel.readFloat();
        totalSteps = parcel.readLong();
        avgSteps = parcel.readFloat();
        calories = parcel.readFloat();
        hydration = parcel.readFloat();
    }

    /**
     * Android looks CREATOR up on the concrete class, so each subclass declares its own.
     */
    public static final Creator<Summary> CREATOR = new Creator<Summary>() {
        public Summary parseSummary(Parcel parcel) {
            return new Summary(parcel);
        }

        public Summary[] newSummaryArray(int size) {
            return new Summary[size];
        }

        @Override
        public Summary createFromParcel(Parcel parcel) {
            return parseSummary(parcel);
        }

        @Override
        public Summary[] newArray(int size) {
            return newSummaryArray(size);
        }
    };

    /**
     * Converts summary to human readable string
     *
     * @return summary value
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Distance:");
        sb.append(distance);
        sb.append("m");

        sb.append("; TotalTime:");
        sb.append(totalTime);
        sb.append("s");

        sb.append("; AvgSpeed:");
        sb.append(avgSpeed);
        sb.append("m/s");

        sb.append("; MaxSpeed:");
        sb.append(maxSpeed);
        sb.append("m/s");

        sb.append("; MinAltitude:");
        sb.append(minAltitude);
        sb.append("m");

        sb.append("; MaxAltitude:");
        sb.append(maxAltitude);
        sb.append("m");

        sb.append("; TotalAscent:");
        sb.append(totalAscent);
        sb.append("m");

        sb.append("; TotalDescent:");
        sb.append(totalDescent);
        sb.append("m");

        sb.append("; TotalStep:");
        sb.append(totalSteps);

        sb.append("; AvgStep:");
        sb.append(avgSteps);
        sb.append("step/s");

        sb.append("; Calories:");
        sb.append(calories);

        sb.append("; Hydration:");
        sb.append(hydration);

        return sb.toString();
    }

    /**
     * Returns the start time of the summary
     *
     * @return the start time in milliseconds
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns the stop time of the summary
     *
     * @return the stop time in milliseconds
     */
    public long getStopTime() {
        return stopTime;
    }

    public long getTotalTime() {
        return totalTime;
    }

    /**
     * @return total elapsed time in seconds
     */
    public long getTotalTimeSeconds() {
        return FormatUtils.metersToRoundedKm(getTotalTime());
    }

    /**
     * Gets the total time elapsed in milliseconds
     *
     * @param timeStamp the timestamp
     * @return the elapsed time
     */
    public long getElapsedTime(long timeStamp) {
        // Adds the time since the last point's timestamp or, with no point, the time since
        // startTime + totalTime. For example, totalTime 60000, lastPoint.timestamp 1000000 and
        // timeStamp 1005000 give 65000.
        long elapsedTime = totalTime;

        // calculate time to add
        long timeToAdd = 0;
        if ((lastPoint != null) && (timeStamp > 0)) {
            timeToAdd = timeStamp - lastPoint.timestamp;
        } else if (startTime > 0) {
            timeToAdd = timeStamp - (startTime + totalTime);
        }

        elapsedTime += timeToAdd;
        return elapsedTime;
    }

    /**
     * Gets the total elapsed time in seconds
     *
     * @param time time stamp
     * @return the elapsed time in seconds
     */
    public long getElapsedSeconds(long time) {
        return FormatUtils.metersToRoundedKm(getElapsedTime(time));
    }

    /**
     * Returns the distance of the summary in meters
     *
     * @return the distance
     */
    public float getDistance() {
        return distance;
    }

    /**
     * Returns the speed currently
     *
     * @return the speed
     */
    public float getSpeed() {
        return speed;
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public float getTotalAscent() {
        return totalAscent;
    }

    public float getCalories() {
        return calories;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public void setTotalTimeSeconds(long timeSeconds) {
        this.totalTime = FormatUtils.kmToMeters(timeSeconds);
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setAvgSpeed(float avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setTotalAscent(float totalAscent) {
        this.totalAscent = totalAscent;
    }

    public void setCalories(float calories) {
        this.calories = calories;
    }

    public void setOffsetTime(long offsetTime) {
        this.offsetTime = offsetTime;
    }
}

/*
 * Splits a stream of location points into fixed-length laps, each lap being its own
 * SummaryDistance built on the base Summary statistics. splitIntoLaps feeds a point into the
 * current lap and, once the lap length is crossed, cuts the point into segments and starts new
 * laps with the same calculator and lap length. trimLaps then cuts a finished lap list at the
 * session's total time or distance, and uses createCorrected so the last kept lap makes the laps
 * sum to the session totals. A static lapLock serializes lap splitting and refresh across all
 * instances.
 */
package hu.meldalio.futotars.collection.model.workout.summary;

import android.os.Parcel;

import hu.meldalio.futotars.collection.model.workout.sensor.LocationPoint;
import hu.meldalio.futotars.collection.model.workout.session.SessionTracker;
import hu.meldalio.futotars.collection.model.workout.summary.calorie.CalorieCalculator;
import hu.meldalio.futotars.util.AppLogger;

import java.util.List;

/**
 * Summary of a distance-based workout.
 * It collects all necessary information about distance-based workout process.
 */
@SuppressWarnings("unused")
public class SummaryDistance extends Summary {
    /**
     * Same order as the four-argument constructor's parameters: seconds, meters, start, end.
     */
    public static final String[] ALL_COLUMNS = new String[]{"time_in_seconds", "distance_in_meters", "start", "end"};
    public static final String[] SUMMARY_COLUMNS = new String[]{"time_in_seconds", "distance_in_meters"};
    /**
     * Static, so it is shared by every SummaryDistance; it is a separate monitor from Summary's
     * lock, so appendLocation and appendSegment on the base class are not excluded by it.
     */
    private static final Object lapLock = new Object();

    // transient values
    /**
     * The length of the lap in meters
     */
    protected float lapDistance;


    public SummaryDistance() {
        super();
    }

    /**
     * Creates a SummaryDistance
     *
     * @param timeInSeconds total time in seconds
     * @param distance      distance in meters
     */
    public SummaryDistance(long timeInSeconds, int distance, long start, long end) {
        super();
        setTotalTimeSeconds(timeInSeconds);
        setDistance(distance);
        setStartTime(start);
        setStopTime(end);
    }

    /**
     * Uses a default lap length of 1000 meters.
     */
    public SummaryDistance(CalorieCalculator calculator) {
        this(calculator, 1000.0F);
    }

    public SummaryDistance(CalorieCalculator calculator, float distanceThreshold) {
        super(calculator);
        lapDistance = distanceThreshold;
    }

    /**
     * Reads lapDistance after the base fields, matching the order writeToParcel uses below.
     */
    public SummaryDistance(Parcel in) {
        super(in);
        lapDistance = in.readFloat();
    }

    @Override
    public void refresh() {
        synchronized (lapLock) {
            updateSpeed();
        }
    }

    /**
     * Adds the location point, splitting it across laps of lapDistance meters.
     * Every further lap is added to the list; returns the last lap, or null if the point fits into this lap.
     */
    public SummaryDistance splitIntoLaps(LocationPoint locationPoint, List<SummaryDistance> summaryDistances) {
        synchronized (lapLock) {
            float distanceOfCurrentPoint = locationPoint.getDistance();

            // If the point does not reach the lap boundary it is added whole, with the base
            // class's full point statistics, and no new lap starts.
            if ((distance + distanceOfCurrentPoint) < lapDistance) {
                addLocation(locationPoint);
                return null;
            } else {
                SummaryDistance summaryDistanceCurrent = this;
                // Number of segments the point is cut into; for example 950 m already in a 1000 m
                // lap plus a 120 m point gives ceil(1070 / 1000) = 2. A point that ends exactly on
                // the boundary (950 + 50) gives one iteration, so this lap itself is returned
                // instead of null.
                int numberOfiteration = (int) Math.ceil((distance + distanceOfCurrentPoint) / lapDistance);
                float speedOfCurrentPoint = locationPoint.getSpeed();
                // Treats the point speed as milliseconds per meter, so distance times speed is the
                // point's duration and subtracting it from the timestamp gives when the point
                // began.
                long startTimeOfCurrentPoint = locationPoint.timestamp - (long) (distanceOfCurrentPoint * speedOfCurrentPoint);
                double altitudeOfCurrentPoint = locationPoint.altitude;
                for (int i = 0; i < numberOfiteration; i++) {
                    // Room left in the current lap; with the example above the first segment is 50
                    // m into this lap and the remaining 70 m go into a fresh lap whose room is the
                    // full 1000 m.
                    float distanceMax = lapDistance - summaryDistanceCurrent.getDistance();
                    float distanceOfCurrentSegment = (distanceOfCurrentPoint > distanceMax) ? distanceMax : distanceOfCurrentPoint;
                    long totalTimeOfCurrentSegment = (long) (distanceOfCurrentSegment * speedOfCurrentPoint);
                    boolean isEndOfSegment = (i + 1) == numberOfiteration;
                    // Only the last segment is left open with stop time 0; earlier segments close
                    // at start plus their share of the time.
                    long endTimeOfCurrentSegment = isEndOfSegment ? 0 : startTimeOfCurrentPoint + totalTimeOfCurrentSegment;
                    // The point's altitude change is credited once, to the lap holding the last
                    // segment, so ascent is not counted twice.
                    float totalAscent = isEndOfSegment ? locationPoint.getAltitudeChange() : 0;
                    AppLogger.logInfo("start:", startTimeOfCurrentPoint, ",end:", endTimeOfCurrentSegment, ",totalTime:", totalTimeOfCurrentSegment, ", distance: ", distanceOfCurrentSegment, ", speed:", speedOfCurrentPoint);
                    summaryDistanceCurrent.addSegment(startTimeOfCurrentPoint,
                            endTimeOfCurrentSegment,
                            totalTimeOfCurrentSegment,
                            distanceOfCurrentSegment,
                            altitudeOfCurrentPoint, totalAscent);
                    // The first segment belongs to this lap, which the caller already holds; only
                    // newly created laps go into the list.
                    if (i > 0) {
                        summaryDistances.add(summaryDistanceCurrent);
                    }
                    if (!isEndOfSegment) {
                        // New laps get this lap's calculator and lap length.
                        summaryDistanceCurrent = new SummaryDistance(calculator, lapDistance);
                    }

                    distanceOfCurrentPoint = distanceOfCurrentPoint - distanceOfCurrentSegment;
                    // When a segment took no time, the next start is moved one millisecond later
                    // so consecutive segments keep distinct start times.
                    if (startTimeOfCurrentPoint == endTimeOfCurrentSegment) {
                        startTimeOfCurrentPoint = startTimeOfCurrentPoint + 1;
                    } else {
                        startTimeOfCurrentPoint = endTimeOfCurrentSegment;
                    }
                    AppLogger.logInfo("LAP Distance:", distanceOfCurrentPoint, " CurrentDistance:", distanceOfCurrentSegment);
                }

                // The last lap created, which is still open and receives the following points.
                return summaryDistanceCurrent;
            }
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // Written after the base fields so the parcel constructor reads lapDistance last.
        parcel.writeFloat(lapDistance);
    }

    public static final Creator<SummaryDistance> CREATOR = new Creator<SummaryDistance>() {
        public SummaryDistance parseSummaryDistance(Parcel parcel) {
            return new SummaryDistance(parcel);
        }

        public SummaryDistance[] newSummaryDistanceArray(int size) {
            return new SummaryDistance[size];
        }

        @Override
        public SummaryDistance createFromParcel(Parcel parcel) {
            return parseSummaryDistance(parcel);
        }

        @Override
        public SummaryDistance[] newArray(int size) {
            return newSummaryDistanceArray(size);
        }
    };

    /**
     * Creates a copy of this lap with the given time and distance differences added.
     */
    public SummaryDistance createCorrected(long differenceTimeInMs, float differenceDistanceInM) {
        AppLogger.logInfo("correct timeInMs:", differenceTimeInMs, ",distanceInM:", differenceDistanceInM);
        // The copy uses the no-argument constructor, so it has no calculator and lap length 0;
        // appendSegment then derives speed with FormatUtils.safeRatio, and passing altitude 0 sets
        // the copy's altitude statistics to 0.
        SummaryDistance summaryDistance = new SummaryDistance();
        // The distance is floored to two decimals, for example 999.456 + 0.5 = 999.956 becomes
        // 999.95.
        summaryDistance.appendSegment(startTime, stopTime + differenceTimeInMs,
                totalTime + differenceTimeInMs,
                (float) Math.floor((this.distance + differenceDistanceInM) * 100f) / 100f, 0, totalAscent);
        return summaryDistance;
    }

    /**
     * Cuts the laps after the one where the session's total time or distance is reached
     * and corrects the last kept lap to the session totals.
     */
    public static SummaryDistance[] trimLaps(SessionTracker sessionTracker, SummaryDistance[] summaryDistanceLaps) {
        long durationTimeInS = sessionTracker.getSessionSummary().getTotalTimeSeconds();
        float summaryTotalDistance = sessionTracker.getSessionSummary().getDistance();
        SummaryDistance[] summaryDistancesTrimmed = summaryDistanceLaps;
        try {
            long durationTimeSumInS = 0;
            float summaryDistanceSum = 0;
            int timeIndex = -1;
            int timeDistance = -1;
            // Records the first lap at which the running distance reaches the session distance and
            // the first at which the running time reaches the session time; -1 means that total is
            // never reached.
            for (int i = 0; i < summaryDistanceLaps.length; i++) {
                summaryDistanceSum = summaryDistanceSum + summaryDistanceLaps[i].getDistance();
                durationTimeSumInS = durationTimeSumInS + summaryDistanceLaps[i].getTotalTimeSeconds();
                if (summaryDistanceSum >= summaryTotalDistance && timeDistance == -1)
                    timeDistance = i;
                if (durationTimeSumInS >= durationTimeInS && timeIndex == -1)
                    timeIndex = i;
            }
            int index;
            // Keeps laps up to the earlier of the two crossing laps, or all laps if neither total
            // is reached; an empty input gives index 0 and an empty result.
            if (timeDistance == -1 && timeIndex == -1) {
                index = summaryDistanceLaps.length;
            } else if (timeDistance == timeIndex) {
                index = timeDistance + 1;
            } else {
                if (timeDistance == -1) {
                    index = timeIndex + 1;
                } else if (timeIndex == -1) {
                    index = timeDistance + 1;
                } else {
                    index = Math.min(timeDistance, timeIndex) + 1;
                }
            }
            durationTimeSumInS = 0;
            summaryDistanceSum = 0;
            // Sums only the kept laps so the last one can be corrected by the difference to the
            // session totals.
            for (int i = 0; i < index; i++) {
                summaryDistanceSum = summaryDistanceSum + summaryDistanceLaps[i].getDistance();
                durationTimeSumInS = durationTimeSumInS + summaryDistanceLaps[i].getTotalTimeSeconds();
            }
            AppLogger.logInfo("correct:", index, ",laps length:", summaryDistanceLaps.length, ",timeIndex:", timeIndex, ",distanceIndex:", timeDistance, ",totalTimeS:", durationTimeInS, ",lapsTime:", durationTimeSumInS, ",totalDistanceM:", summaryTotalDistance, ",lapsDistance:", summaryDistanceSum);
            if (index > -1) {
                SummaryDistance[] correctedSummaryDistances = new SummaryDistance[index];
                for (int i = 0; i < index; i++) {
                    if (i == index - 1) {
                        // Example: session 2500 m and 700 s, three laps of 1000 m and 300 s; both
                        // totals are reached at lap index 2, so all three are kept and the last
                        // lap gets -200000 ms (seconds times 1000) and -500 m, ending at 500 m and
                        // 100 s.
                        correctedSummaryDistances[i] = summaryDistanceLaps[i].createCorrected((durationTimeInS - durationTimeSumInS) * 1000, summaryTotalDistance - summaryDistanceSum);
                    } else {
                        correctedSummaryDistances[i] = summaryDistanceLaps[i];
                    }
                }
                summaryDistancesTrimmed = correctedSummaryDistances;
            }
        } catch (Exception e) {
            // Any exception thrown inside the try block is logged and the input array is returned
            // unchanged.
            AppLogger.logException(e);
        }
        return summaryDistancesTrimmed;
    }
}

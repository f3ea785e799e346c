package hu.meldalio.futotars.collection.model.workout.summary.calorie;

import android.content.Context;
import android.support.v4.util.Pair;

import hu.meldalio.futotars.collection.UserManager;
import hu.meldalio.futotars.collection.model.user.UserSession;
import hu.meldalio.futotars.collection.model.workout.sensor.LocationPoint;
import hu.meldalio.futotars.util.FormatUtils;
import hu.meldalio.futotarsbackend.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Estimates calories for a distance from a table keyed by sport, gender and weight. The row is
 * chosen by a pace averaged over the recent points that fit within 50 m.
 */
public class CalorieCalculator {

    /**
     * Static, so addLocationPoint is serialized across all instances, not only per instance.
     */
    private final static Object lock = new Object();

    /**
     * Loaded on first construction and shared by every instance. If loading returned null, it
     * stays null and the next construction tries again.
     */
    private static SportCalorieTable[] calorieTables;
    /**
     * Maps the app sport id to the table's sportId. An id missing here makes get return null, and
     * unboxing it into an int throws NullPointerException.
     */
    private final static Map<Integer, Integer> sportCodes = new HashMap<>();
    static {
        sportCodes.put(1, 1);
        sportCodes.put(2, 2);
        sportCodes.put(3, 3);
        sportCodes.put(4, 4);

    }

    private final static float minimumPaceThreshold = FormatUtils.paceFromKmh(1.5f);

    /**
     * Contains pairs of minimum pace (key) and calorie consumption per meter (value).
     */
    private ArrayList<Pair<Float, Float>> thresholdList;

    private long elapsedTime;
    private  float totalDistance;

    /**
     * Stores recent location points as pairs of duration and distance.
     */
    private ArrayList<Pair<Long, Float>> recentPoints;

    public CalorieCalculator(Context context, int sportId) {

        UserSession user = UserManager.getInstance().getActiveUser();

        recentPoints = new ArrayList<>();
        loadCalorieTable(context, sportId, user.getProfile().getGenderEnum(), user.getProfile().getWeight());
    }

    public CalorieCalculator(Context context, int sportId, User.GenderEnumEnum genger, int weight) {
        recentPoints = new ArrayList<>();
        loadCalorieTable(context, sportId, genger, weight);
    }

    /**
     * Adds one entry per speed band, in list order, using the calories of the highest weight band
     * whose weightFrom is not above the user's weight. Example: bands from 50, 70 and 90 kg with
     * weight 75 use the 70 kg row, and 600 kcal/km becomes 0.6 per meter. When the weight
     * reaches every band's weightFrom, the last weight band is used.
     */
    private void loadCalorieTable(Context context, int sportId, User.GenderEnumEnum genger, int weight) {

        if (calorieTables == null) {
            calorieTables = SportCalorieTable.loadFromAssets(context);
        }

        thresholdList = new ArrayList<>();

        int sportCode = sportCodes.get(sportId);

        // Stops at the first sport table with a matching gender list. A sport table without the
        // gender is skipped and the search goes on.
        search: for (SportCalorieTable table: calorieTables) {
            if (table.getSportId() == sportCode) {
                for(GenderCalories gender: table.getGenderList()) {
                    if (gender.getGender().equals(genger)) {
                        for (SpeedCalories speed: gender.getSpeedList()) {
                            WeightCalories lesser = null;
                            boolean added = false;
                            for (WeightCalories weightCalories: speed.getWeightList()) {
                                if (weightCalories.getWeightFrom() > weight) {
                                    thresholdList.add(new Pair<Float, Float>(
                                           FormatUtils.paceFromKmh((float)speed.getSpeedFrom()),
                                           (lesser == null ? weightCalories.getCaloriesPerKm() / 1000f
                                                             : lesser.getCaloriesPerKm() / 1000f) ));
                                    added = true;
                                    break;
                                }
                                lesser = weightCalories;
                            }
                            if (!added && lesser != null) {
                                thresholdList.add(new Pair<Float, Float>(
                                       FormatUtils.paceFromKmh((float)speed.getSpeedFrom()),
                                       lesser.getCaloriesPerKm() / 1000f));
                            }
                        }

                        break search;
                    }
                }
            }
        }
    }

    /**
     * Adds a location point; a "resume" or "start" point resets the estimation.
     */
    public void addLocationPoint(LocationPoint point) {

        synchronized (lock) {
            if (point.isType("resume") || point.isType("start")) {
                totalDistance = 0;
                elapsedTime = 0;
                recentPoints.clear();
            } else {
                //-- up to 50 meters from recent points
                totalDistance = point.getDistance();
                elapsedTime = point.getDuration();
                float pace = point.getSpeed();

                final int minimumPointsInSegment = 2;

                // Walks backwards from the newest stored point, merging time and distance while
                // the sum stays within 50 m.
                int lowerIndex = recentPoints.size() - 1;
                int c = 1;
                for (;lowerIndex >= 0; lowerIndex--, c++) {

                    Pair<Long, Float> previous = recentPoints.get(lowerIndex);

                    if (previous.second + totalDistance > 50) {
                        break;
                    }
                    // Once one previous point is merged, pace is the merged ratio; at or below the
                    // threshold, the window stops at that one point.
                    if (c == minimumPointsInSegment && pace <= minimumPaceThreshold) {
                        break;
                    }

                    elapsedTime += previous.first;
                    totalDistance += previous.second;

                    // Pace is recomputed only after the first merge.
                    if (c < minimumPointsInSegment) {
                        pace = FormatUtils.safeRatio(elapsedTime, totalDistance);
                    }
                }

                for (int i = 0; i <= lowerIndex && !recentPoints.isEmpty(); i++) {
                    recentPoints.remove(0);
                }

                // Stores the raw point rather than the merged sums, so later windows can combine
                // points again.
                recentPoints.add(new Pair<Long, Float>(point.getDuration(), point.getDistance()));

            }
        }
    }

    /**
     * Estimates effective pace using elapsed time and distance from last location point,
     * plus the time and distance of recently measured nearby points.
     * @param elapsedTime - elapsed time from last point
     * @param distance - distance from last point
     */
    public float estimateEffectivePace(long elapsedTime, float distance) {

        // A segment over 50 m is used on its own and the recent window is ignored. Otherwise 10 m
        // in 4000 ms plus a window of 30 m in 12000 ms gives safeRatio(16000, 40).
        if (distance > 50)
            return FormatUtils.safeRatio(elapsedTime, distance);

        return FormatUtils.safeRatio(this.elapsedTime + elapsedTime, totalDistance + distance);
    }

    /**
     * Finds calorie entry value for estimated pace (current + recent).
     * @return pair of pace and calories
     */
    private Pair<Float, Float> findCalorieEntry(long elapsedTime, float distance) {

        float watchedPace = estimateEffectivePace(elapsedTime, distance);

        Pair<Float, Float> found = null;

        if (thresholdList.size() > 0){
            found = thresholdList.get(0);
        }
        for (int c = 0; c < thresholdList.size(); c++) {
            Pair<Float, Float> threshold = thresholdList.get(c);
            if (watchedPace > 0 && watchedPace <= threshold.first)
                found = threshold;
        }

        return found;
    }

    /**
     * Example: 0.6 per meter over 250 m gives 150. Returns 0 when no table entry exists.
     */
    public synchronized float getCalories(long elapsedTimeToleranceMs, float distanceMeter) {

        Pair<Float, Float> found;
        synchronized (lock) {
            found = findCalorieEntry(elapsedTimeToleranceMs, distanceMeter);
        }

        if (found != null)
            return found.second * distanceMeter;

        return 0f;
    }

    /**
     * Inverse of getCalories: 150 calories at 0.6 per meter gives 250 m. A zero per-meter value
     * gives float Infinity or NaN.
     */
    public float getDistanceForCalories(long elapsedTimeToleranceMs, float distanceMeter, float calories) {

        Pair<Float, Float> found = findCalorieEntry(elapsedTimeToleranceMs, distanceMeter);
        if (found != null)
            return calories / found.second;
        return 0f;
    }

}

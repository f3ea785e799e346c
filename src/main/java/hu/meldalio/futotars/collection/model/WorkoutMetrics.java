/*
 * Mutable holder for workout statistics such as count, totals, latest date, speeds and heart
 * rates, as public fields without logic.
 */
package hu.meldalio.futotars.collection.model;

public class WorkoutMetrics {

    public int count;
    public long sportId;
    public float totalDistance;
    public float totalCalories;
    public long lastDate;
    public long totalTime;

    public long calories;

    public float avgSpeed;
    public float maxSpeed;

    public float avgHeartRate;
    public float maxHeartRate;

}

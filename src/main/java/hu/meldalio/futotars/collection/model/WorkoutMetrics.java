package hu.meldalio.futotars.collection.model;

/**
 * Mutable holder of aggregated workout figures with public fields.
 */
public class WorkoutMetrics {

    public int count;
    public long totalTime;

    public long calories;

    public float avgSpeed;
    public float maxSpeed;

    public float avgHeartRate;
    public float maxHeartRate;

}

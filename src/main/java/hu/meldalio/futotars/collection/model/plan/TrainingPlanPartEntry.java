/*
 * Parcelable value holding a plan part's id, distance, duration and elevation gain. Its has-checks
 * treat only positive values as present. The three-argument constructor leaves the id at 0.
 */
package hu.meldalio.futotars.collection.model.plan;

import android.os.Parcel;
import android.os.Parcelable;

import hu.meldalio.futotars.util.FormatUtils;

public class TrainingPlanPartEntry implements Parcelable {

    private long id;
    private float distance;
    private long duration;
    private float elevationGain;

    public TrainingPlanPartEntry(long id, float distance, long duration, float elevationGain) {
        this(distance, duration, elevationGain);
        this.id = id;
    }

    public TrainingPlanPartEntry(float distance, long duration, float elevationGain) {
        this.distance = distance;
        this.duration = duration;
        this.elevationGain = elevationGain;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them: id, distance, duration, elevation
     * gain. Changing one side alone would shift every later value.
     */
    protected TrainingPlanPartEntry(Parcel in) {
        id = in.readLong();
        distance = in.readFloat();
        duration = in.readLong();
        elevationGain = in.readFloat();
    }

    /**
     * Android uses this to rebuild entries, and arrays of them, from a Parcel.
     */
    public static final Creator<TrainingPlanPartEntry> CREATOR = new Creator<TrainingPlanPartEntry>() {
        @Override
        public TrainingPlanPartEntry createFromParcel(Parcel in) {
            return new TrainingPlanPartEntry(in);
        }

        @Override
        public TrainingPlanPartEntry[] newArray(int size) {
            return new TrainingPlanPartEntry[size];
        }
    };

    public long getId() {
        return id;
    }

    public float getDistance() {
        return distance;
    }

    public boolean hasDistance() {
        return distance > 0;
    }

    public long getDuration() {
        return duration;
    }

    public long getDurationInMinutes() {
        return FormatUtils.metersToRoundedKm(duration);
    }

    public boolean hasDuration() {
        return duration > 0;
    }

    public float getElevationGain() {
        return elevationGain;
    }

    public boolean hasElevationGain() {
        return elevationGain > 0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeFloat(distance);
        dest.writeLong(duration);
        dest.writeFloat(elevationGain);
    }

}

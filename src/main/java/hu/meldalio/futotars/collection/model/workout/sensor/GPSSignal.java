package hu.meldalio.futotars.collection.model.workout.sensor;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Kezeli a GPS jel aktualis szintjet; a nulla a leggyengebb allapot.
 */
public class GPSSignal implements Parcelable {
    private float[] thresholds;
    private int level;

    /**
     * @param context             App context a pontossagi hatar beolvasasahoz.
     * @param sessionTypeId       Az erzekelo tipus azonositoja, amelyhez a beallitasok tartoznak.
     * @param intermediatesNumber Megadja a szinteket a minosegi pontossag intervallumaban.
     */
    public GPSSignal(Context context, int sessionTypeId, int intermediatesNumber) {
        this(SensorSettings.getAccuracy(context, sessionTypeId), intermediatesNumber);
    }

    /**
     * @param maxAccuracy         A felso hatar a megadott minosegi pontossaghoz.
     * @param intermediatesNumber Megadja a szinteket a minosegi pontossag intervallumaban.
     */
    public GPSSignal(float maxAccuracy, int intermediatesNumber) {
        // Thresholds run downward in equal steps. For example, maxAccuracy 50 with 5 levels gives
        // 50, 40, 30, 20, 10. With 0 levels the array is empty and the level stays 0.
        float delta = maxAccuracy / intermediatesNumber;

        thresholds = new float[intermediatesNumber];
        for (int i = 0; i < intermediatesNumber; i++) {
            thresholds[i] = maxAccuracy;
            maxAccuracy -= delta;
        }
    }

    /**
     * Reads fields in the same order writeToParcel writes them, so keep the two in step.
     */
    protected GPSSignal(Parcel in) {
        thresholds = in.createFloatArray();
        level = in.readInt();
    }

    /**
     * Frissiti a GPS jelerejenek mindenkori szintjet.
     *
     * @param location Az utolso beszerzett location amivel dolgozunk.
     */
    public void updateLevel(Location location) {
        float accuracy = location.getAccuracy();
        // Accuracy is a radius, so smaller is better. With the thresholds above, 35 m gives level
        // 2, and 5 m, below every threshold, gives the top level 5.
        int laddered = thresholds.length;

        for (int i = 0; i < thresholds.length; i++) {
            // az elso hatar, amelyet a pontossag elér, adja a szintet
            if (accuracy >= thresholds[i]) {
                laddered = i;
                break;
            }
        }

        this.level = laddered;
    }

    public int getLevel() {
        return level;
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The provider list is checked first, so isProviderEnabled is only asked about a provider
        // the device has.
        return locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static final Creator<GPSSignal> CREATOR = new Creator<GPSSignal>() {
        @Override
        public GPSSignal createFromParcel(Parcel in) {
            return new GPSSignal(in);
        }

        @Override
        public GPSSignal[] newArray(int size) {
            return new GPSSignal[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(thresholds);
        dest.writeInt(level);
    }
}

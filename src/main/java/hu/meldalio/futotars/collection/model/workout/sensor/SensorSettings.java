package hu.meldalio.futotars.collection.model.workout.sensor;

import android.content.Context;
import android.content.SharedPreferences;

import hu.meldalio.futotars.ZoneDefaults;

/**
 * Az erzekelok hangolasi parameterei erzekelo tipusonkent, SharedPreferences-ben tarolva.
 */
public class SensorSettings {

    /**
     * A SharedPreferences fajlnevek erzekelo tipusonkent.
     */
    private static String[] SENSOR_NAMES = {"SENSOR_DUMMY", "SENSOR_RUN", "SENSOR_CYCLE", "SENSOR_WALK", "SENSOR_OTHER"};

    /**
     * Every key lives in the per-type file, so the same key holds a separate value for each sensor
     * type. A key written as an int must be read as an int, and a float key as a float.
     * SharedPreferences throws ClassCastException on a mismatch.
     */
    private static String LOCATION_INTERVAL_KEY = "LOCATION_INTERVAL";
    private static String ACCURACY_KEY = "LOCATION_MAX_ACCEPTABLE_ACCURACY";
    private static String SPEED_KEY = "LOCATION_MAX_ACCEPTABLE_SPEED";
    private static String ELEVATION_KEY = "LOCATION_MAX_ACCEPTABLE_ELEVATION";

    private static String STEP_SENSITIVITY_KEY = "STEP_SENSITIVITY";
    private static String KALMAN_ENABLE_KEY = "KALMAN_FILTER_ENABLE";
    private static String KALMAN_SENSITIVITY_KEY = "KALMAN_SENSITIVITY";
    private static String DISTANCE_SENSITIVITY_KEY = "DISTANCE_SENSITIVITY";


    /**
     * @param context Az alkalmazas kontextusa
     * @param type    Az erzekelo tipusat azonositja
     * @return A helymeghatarozas frissitesi intervalluma.
     */
    public static int getLocationInterval(Context context, int type) {
        // type indexes both SENSOR_NAMES (0 to 4) and the ZoneDefaults arrays. An index outside
        // either throws ArrayIndexOutOfBoundsException. The ZoneDefaults entry is returned only
        // while nothing is stored.
        return readInt(context, type, LOCATION_INTERVAL_KEY, ZoneDefaults.holdMillis[type]);
    }

    /**
     * Iras friss ertek az erzekelo tipusahoz.
     * @param context  Az alkalmazas kontextusa .
     * @param type     Az erzekelo tipusat azonositja
     * @param value    Uj ertek.
     */
    public static void setLocationInterval(Context context, int type, int value) {
        // Writes to the per-type file only, so other sensor types keep their own value.
        writeInt(context, type, LOCATION_INTERVAL_KEY, value);
    }

    /**
     * @param context  Az alkalmazas kontextusa
     * @param type     Az erzekelo tipusat azonositja
     * @return A meg elfogadhato legnagyobb pontatlansag.
     */
    public static float getAccuracy(final Context context, final int type) {
        // The default comes from ZoneDefaults.maxSpeeds. A stored value always takes its place.
        return readFloat(context, type, ACCURACY_KEY, ZoneDefaults.maxSpeeds[type]);
    }

    /**
     * Iras friss ertek az erzekelo tipusahoz.
     * @param context Az alkalmazas kontextusa
     * @param type    Az erzekelo tipusat azonositja
     * @param value   Az uj ertek.
     */
    public static void setAccuracy(final Context context, final int type, final float value) {
        writeFloat(context, type, ACCURACY_KEY, value);
    }

    /**
     * @param context Az alkalmazas kontextusa
     * @param type    Az erzekelo tipusat azonositja
     * @return A meg elfogadhato legnagyobb sebesseg.
     */
    public static float getSpeed(final Context context, final int type) {
        // LocationSensor drops a location whose computed speed from the previous one is above
        // this, in m/s.
        return readFloat(context, type, SPEED_KEY, ZoneDefaults.targetSpeeds[type]);
    }

    /**
     * Iras friss ertek az erzekelo tipusahoz.
     * @param context Az alkalmazas kontextusa
     * @param type    Az erzekelo tipusat azonositja.
     * @param value   Az uj ertek.
     */
    public static void setSpeed(final Context context, final int type, final float value) {
        writeFloat(context, type, SPEED_KEY, value);
    }

    /**
     * @param context Az alkalmazas kontextusa
     * @param type    Az erzekelo tipusat azonositja
     * @return A meg elfogadhato legnagyobb magassagvaltozas.
     */
    public static float getElevation(final Context context, final int type) {
        // The largest altitude jump between consecutive locations that LocationSensor keeps.
        // Larger jumps lose their altitude.
        return readFloat(context, type, ELEVATION_KEY, ZoneDefaults.thresholds[type]);
    }

    /**
     * Iras friss ertek az erzekelo tipusahoz.
     * @param context Az alkalmazas kontextusa
     * @param type    Az erzekelo tipusat azonositja
     * @param value   Az uj ertek.
     */
    public static void setElevation(final Context context, final int type, final float value) {
        writeFloat(context, type, ELEVATION_KEY, value);
    }

    /**
     * @param context Az alkalmazas kontextusa
     * @param type    Az erzekelo tipusat azonositja
     * @return A lepes erzekenyseg.
     */
    public static float getStepSensitivity(final Context context, final int type) {
        return readFloat(context, type, STEP_SENSITIVITY_KEY, ZoneDefaults.minSpeeds[type]);
    }

    /**
     * Iras friss ertek az erzekelo tipusahoz.
     * @param context Az alkalmazas kontextusa
     * @param type    Az erzekelo tipusat azonositja
     * @param value   Az uj ertek.
     */
    public static void setStepSensitivity(final Context context, final int type, final float value) {
        writeFloat(context, type, STEP_SENSITIVITY_KEY, value);
    }

    /**
     * @param context Az alkalmazas kontextusa
     * @param type    Az erzekelo tipusat azonositja
     * @return A Kalman szuro erzekenysege.
     */
    public static float getKalmanSensitivity(final Context context, final int type) {
        // Passed to KalmanLocationFilter as its noise, which scales how fast the variance grows
        // with elapsed time.
        return readFloat(context, type, KALMAN_SENSITIVITY_KEY, ZoneDefaults.weights[type]);
    }

    /**
     * Iras friss ertek az erzekelo tipusahoz.
     *
     * @param context Az alkalmazas kontextusa
     * @param type    Az erzekelo tipusat azonositja
     * @param value   Az uj ertek.
     */
    public static void setKalmanSensitivity(final Context context, final int type, final float value) {
        writeFloat(context, type, KALMAN_SENSITIVITY_KEY, value);
    }

    /**
     * @param context Az alkalmazas kontextusa
     * @param type    Az erzekelo tipusat azonositja
     * @return A tavolsag erzekenyseg.
     */
    public static float getDistanceSensitivity(final Context context, final int type) {
        // LocationSensor multiplies the distance from the previous location by this, so a larger
        // value drops fewer locations.
        return readFloat(context, type, DISTANCE_SENSITIVITY_KEY, ZoneDefaults.factors[type]);
    }

    /**
     * Iras friss ertek az erzekelo tipusahoz.
     * @param context Az alkalmazas kontextusa
     * @param type    Az erzekelo tipusat azonositja
     * @param value   Az uj ertek.
     */
    public static void setDistanceSensitivity(final Context context, final int type, final float value) {
        writeFloat(context, type, DISTANCE_SENSITIVITY_KEY, value);
    }


    /**
     * A Kalman szuro ki van kapcsolva, a mentett ertek nem szamit.
     * @param context Az alkalmazas kontextusa
     * @param type    Az erzekelo tipusat azonositja
     * @return mindig false
     */
    public static boolean isKalmanEnabled(final Context context, final int type) {
        return false;
    }

    /**
     * Menti a Kalman szuro kapcsolojat (1 vagy 0).
     * @param context Az alkalmazas kontextusa
     * @param type    Az erzekelo tipusat azonositja
     * @param value   Bekapcsolva-e
     */
    public static void setKalmanEnabled(final Context context, final int type, boolean value) {
        if (value) {
            // Stored as 1 or 0 with writeInt, so any reader of this key has to use getInt.
            writeInt(context, type, KALMAN_ENABLE_KEY, 1);
        } else {
            writeInt(context, type, KALMAN_ENABLE_KEY, 0);
        }
    }

    private static int readInt(final Context context, final int type, final String key, final int default_value) {
        // Each sensor type has its own private preferences file, named by SENSOR_NAMES[type].
        SharedPreferences activitySettings = context.getSharedPreferences(SENSOR_NAMES[type], Context.MODE_PRIVATE);
        return activitySettings.getInt(key, default_value);
    }

    private static void writeInt(final Context context, final int type, final String key, final int value) {
        SharedPreferences activitySettings = context.getSharedPreferences(SENSOR_NAMES[type], Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = activitySettings.edit();
        editor.putInt(key, value);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after a set already sees the new value.
        editor.apply();
    }

    private static float readFloat(final Context context, final int type, final String key, final float default_value) {
        SharedPreferences activitySettings = context.getSharedPreferences(SENSOR_NAMES[type], Context.MODE_PRIVATE);
        return activitySettings.getFloat(key, default_value);
    }

    private static void writeFloat(final Context context, final int type, final String key, final float value) {
        SharedPreferences activitySettings = context.getSharedPreferences(SENSOR_NAMES[type], Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = activitySettings.edit();
        editor.putFloat(key, value);
        // Same apply() behaviour as writeInt: a setter's value is visible to the next getter
        // immediately.
        editor.apply();
    }
}

/*
 * Declares nine public static arrays of five default values each. All have the same length, so one
 * index selects an entry from every array. Interface fields are implicitly final, but that fixes
 * only the array references, not their elements.
 */
package hu.meldalio.futotars;

public interface ZoneDefaults {

    /**
     * Only this array varies by index; each of the others repeats a single value five times.
     */
    public static float [] minSpeeds = new float[] {
            0.0f,
            15.0f,
            -1.0f,
            15.0f,
            -1.0f
    };

    public static int [] holdMillis = new int[] {
            2000,
            2000,
            2000,
            2000,
            2000
    };

    public static int [] releaseMillis = new int[] {
            1000,
            1000,
            1000,
            1000,
            1000
    };

    public static float [] maxSpeeds = new float[] {
            30,
            30,
            30,
            30,
            30
    };

    public static float [] targetSpeeds = new float[] {
            50,
            50,
            50,
            50,
            50
    };

    public static float [] thresholds = new float[] {
            20,
            20,
            20,
            20,
            20
    };

    public static int [] modes = new int[] {
            0,
            0,
            0,
            0,
            0
    };

    public static float [] weights = new float[] {
            3.5F,
            3.5F,
            3.5F,
            3.5F,
            3.5F
    };

    public static float [] factors = new float[] {
            2,
            2,
            2,
            2,
            2
    };
}

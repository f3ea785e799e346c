/*
 * Turns distances, durations, paces and speeds into display strings, using grouping and decimal
 * separators and date patterns read from app string resources, and converts between pace, speed
 * and units. The static initializer reads those resources through the AppContext singleton when
 * the class loads, so its context must already be set the first time any member here is touched.
 * Activity types 2 and 4 are shown as speed in km/h and every other type as pace in minutes and
 * seconds per km; formatPaceOrSpeed, formatShareText and getPaceOrSpeedLabelRes apply the same
 * split. The formatter instances are created once and shared by all callers.
 */
package hu.meldalio.futotars.util;

import android.annotation.SuppressLint;
import android.content.Context;

import hdopen.vivicitta.R;
import hu.meldalio.futotars.AppContext;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;

@SuppressLint("SimpleDateFormat")
public class FormatUtils {

    private static DecimalFormat integerFormat;
    private static DecimalFormat kmFormat;
    private static DecimalFormat preciseKmFormat;
    private static DecimalFormat kcalFormat;
    private static DecimalFormat kmhFormat;
    private static DecimalFormat decimalFormat;
    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat dateTimeFormat;
    private static SimpleDateFormat timeFormat;

    static {
        Context context = AppContext.getInstance().getContext();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Only the first character of each resource string is used as the separator.
        symbols.setGroupingSeparator(context.getResources().getString(R.string.unit_format_groupping).charAt(0));
        symbols.setDecimalSeparator(context.getResources().getString(R.string.unit_format_decimal).charAt(0));

        integerFormat = new DecimalFormat("#,###", symbols);
        // These patterns have no fraction digits, so formatKm shows whole kilometres; for example,
        // 12600 m becomes 12.6 and prints as "13 km".
        kmFormat = new DecimalFormat("#,### km", symbols);
        kcalFormat = new DecimalFormat("#,### kcal", symbols);
        kmhFormat = new DecimalFormat("#,### km/h", symbols);
        preciseKmFormat = new DecimalFormat("#,##0.00 km", symbols);
        decimalFormat = new DecimalFormat("#,##0.00", symbols);

        // The date patterns come from resources and use the default locale; the getters return
        // these same shared instances.
        dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.unit_format_date));
        dateTimeFormat = new SimpleDateFormat(context.getResources().getString(R.string.unit_format));
        timeFormat = new SimpleDateFormat(context.getResources().getString(R.string.unit_format_time));

    }
    public static SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public static SimpleDateFormat getDateTimeFormat() {
        return dateTimeFormat;
    }

    public static SimpleDateFormat getTimeFormat() {
        return timeFormat;
    }

    public static String formatPreciseKm(float meters) {
        return preciseKmFormat.format(meters / 1000f);
    }

    public static String formatDecimal(float value) {
        return decimalFormat.format(value);
    }

    public static String formatInteger(long integer) {
        return integerFormat.format(integer);
    }

    public static String formatKm(float meters) {
        return kmFormat.format(meters / 1000f);
    }

    public static String formatKcal(float kcal) {
        return kcalFormat.format(Math.round(kcal));
    }

    public static int[] splitKilometers(float meters) {
        int km = (int)(meters / 1000f);
        // For example, 12345.6 m gives km = 12 and m = (int)345.6 = 345.
        int m = (int)(meters -  km * 1000);
        return new int[] {km, m};
    }

    public static int[] splitHms(long seconds) {
        // For example, 3725 s splits into {1, 2, 5}: 1 hour, 2 minutes and 5 seconds.
        return new int[] {
            (int) (seconds / 3600),
            (int) ((seconds % 3600) / 60),
            (int) (seconds % 60),
        };
    }

    public static int[] splitMinSec(long seconds) {
        return new int[] {
            (int) (seconds / 60),
            (int) (seconds % 60),
        };
    }

    public static String formatElapsed(long seconds) {
        int[] elapsed = splitHms(seconds);
        // Under one hour only mm:ss is shown, so 125 s prints "02:05"; at one hour or more, the
        // hh:mm:ss path is used.
        return elapsed[0] < 1 ? String.format("%02d:%02d", elapsed[1], elapsed[2]) : formatHms(elapsed);
    }

    public static String formatSignedElapsed(long seconds) {
        String neg = "";
        if (seconds < 0) {
            // A negative value gets a "--" prefix instead of a minus sign, so -65 prints
            // "--00:01:05".
            neg = "--";
            seconds *= -1;
        }
        return neg + formatHms(splitHms(seconds));
    }

    public static String formatHms(int[] elapsed) {
        // Values of 100 hours or more would not fit two digits, so a placeholder is shown instead.
        return elapsed[0] < 100 ? String.format("%02d:%02d:%02d", elapsed[0], elapsed[1], elapsed[2]) : "--:--:--";
    }

    public static String formatSpeed(long pace) {
        String formatted = "- km/h";
        if (pace != 0) {
            // pace is in seconds per km; 300 gives 3600 / 300 = 12 and prints "12 km/h", and 280
            // gives 12.857, which the cast truncates to 12.
            formatted = kmhFormat.format((long) kmhFromSecondsPerKm((float)pace));
        }
        return formatted;
    }

    public static String formatPaceOrSpeed(int activityType, float pace) {
        // A float pace is rounded to whole seconds before it is formatted.
        return formatPaceOrSpeed(activityType, Math.round(pace));
    }

    public static String formatPaceOrSpeed(int activityType, long pace) {
        if (activityType == 2 || activityType == 4) {
            return formatSpeed(pace);
        }
        return formatPace(pace);
    }

    public static String formatShareText(int activityType, Context context, Object... args) {
        if (activityType == 2 || activityType == 4) {
            // args are inserted as format arguments into the chosen share string.
            return context.getString(R.string.training_share_fb_text_speed, args);
        }
        return context.getString(R.string.training_share_fb_text_pace, args);
    }

    public static String formatPace(long seconds) {
        return formatPaceMinSec(splitMinSec(seconds));
    }

    public static String formatPaceMinSec(int[] minSec) {
        String formatted = "--'--''/km";
        // A zero pace or one of 100 minutes or more shows the placeholder; for example, 330 s
        // prints "05'30''/km".
        if (!(minSec[0] == 0 && minSec[1] == 0) && minSec[0] < 100) {
            formatted = String.format("%02d'%02d''/km", minSec[0], minSec[1]);
        }
        return formatted;
    }

    /**
     * Calculate the pace from kmh. Returns 0 if kmh is <= 0.
     *
     */
    public static float paceFromKmh(float kmh) {
        float pace = 0f;
        if (kmh > 0f) {
            // For example, 10 km/h becomes 2.778 m/s, which becomes 1000 / 2.778 = 360 s/km.
            pace = secondsPerKmFromMps(metersPerSecondFromKmh(kmh));
        }
        return pace;
    }

    /**
     * A stored duration (total_time of session and lap rows) in milliseconds; rows hold
     * milliseconds (the legacy migration converts its seconds), a negative value reads as 0.
     */
    public static long normalizeDuration(long durationMs) {
        return durationMs > 0 ? durationMs : 0;
    }

    /**
     * Converts meter value to rounded kilometer value (e.g. 12.345km to 12.000km, or 12.521km  to
     * 13.000km etc.)
     *
     * @param meters meter value to convert
     * @return rounded km value
     */
    public static long metersToRoundedKm(long meters) {
        long kilometers = 0;
        if(meters > 0) {
            // Halves round up, so 12500 m gives 13 and 12499 m gives 12; zero or negative input
            // gives 0.
            kilometers = Math.round(((double) meters / 1000.0));
        }
        return kilometers;
    }

    /**
     * Round the argument to the nearest value that is a multiple of 60000 millis.
     */
    public static long roundToMinute(long millis) {
        // For example, 95000 ms leaves a remainder of 35000, so the value drops to 60000 and then
        // rises to 120000.
        long remainder = millis % 60000;
        millis -= remainder;
        if (remainder >= 30000) {
            millis += 60000;
        }
        return millis;
    }

    public static float safeRatio(long numerator, float denominator) {
        // If either side is zero or negative the result is 0, so a zero denominator never divides.
        if (numerator > 0 && denominator > 0) {
            return (float) numerator / denominator;
        } else {
            return 0f;
        }
    }

    public static int getPaceOrSpeedLabelRes(int activityType) {
        if (activityType == 2 || activityType == 4) {
            return R.string.unit_speed_avg;
        }
        return R.string.unit_pace_avg;
    }

    public static float metersPerSecondFromKmh(float kmh) {
        // The conversion helpers below return 0 for non-positive input, so chained conversions
        // stay at 0 rather than reaching infinity.
        return kmh > 0f ? kmh / 3.6f : 0f;
    }

    public static float secondsPerKmFromMps(float mps) {
        return mps > 0f ? 1000f / mps : 0f;
    }

    public static float kmhFromSecondsPerKm(float spkm) {
        return spkm > 0f ? 3600f / spkm : 0f;
    }

    public static long kmToMeters(long km) {
        return km > 0 ? km * 1000 : 0;
    }

    public static float metersToKm(float meters) {
        return meters > 0 ? meters / 1000f : 0f;
    }
}

package com.fendavan.sdk.tools;

public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Epoch milliseconds of a server date; 0 when it is unreadable.
     */
    public static long toUTC(String date) {
        return RokoTimeTools.parseTZ(date);
    }

    /**
     * Epoch milliseconds are already UTC.
     */
    public static long toUTC(long millis) {
        return millis;
    }

    public static long parseTZ(String date) {
        return RokoTimeTools.parseTZ(date);
    }
}

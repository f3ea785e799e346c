package com.fendavan.sdk.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Server dates: ISO-8601 in UTC, with or without milliseconds.
 */
public final class RokoTimeTools {

    private static final String[] PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private RokoTimeTools() {
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    public static String toTZ(long millis) {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(millis);
    }

    /**
     * Epoch milliseconds of the date at the start of the text (text after it is ignored); 0 when
     * none is readable.
     */
    public static long parseTZ(String date) {
        if (date == null) {
            return 0;
        }
        for (String pattern : PATTERNS) {
            try {
                return format(pattern).parse(date).getTime();
            } catch (ParseException e) {
                // next pattern
            }
        }
        return 0;
    }

    /**
     * "HH:mm:ss" as an offset in milliseconds: "23:59:59" gives 86 399 000.
     */
    public static long parseHMS(String hms) {
        String[] parts = hms.trim().split(":");
        long seconds = 0;
        for (String part : parts) {
            seconds = seconds * 60 + Long.parseLong(part.trim());
        }
        for (int i = parts.length; i < 3; i++) {
            seconds *= 60;
        }
        return seconds * 1000;
    }
}

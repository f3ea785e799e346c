/*
 * Turns color strings from the server into Android ARGB ints, with black as the fallback.
 */
package com.fendavan.sdk.tools;

import android.graphics.Color;
import android.text.TextUtils;

public final class RokoColorUtils {

    private RokoColorUtils() {
    }

    /**
     * Parses "#rgb", "#rrggbb", "#aarrggbb", "rgb(r,g,b)" and "rgba(r,g,b,a)" (a from 0 to 1).
     * Empty or unreadable values give opaque black.
     */
    public static int getColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return Color.BLACK;
        }
        String c = color.trim().toLowerCase();
        // A missing parenthesis, too few parts or a bad number all throw a RuntimeException, and
        // the method then ends at black.
        try {
            if (c.startsWith("#") && c.length() == 4) {
                // Expands shorthand by doubling each digit: "#f80" becomes "#ff8800", which
                // parseColor accepts.
                c = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
            }
            if (c.startsWith("#")) {
                return Color.parseColor(c);
            }
            if (c.startsWith("rgb")) {
                // Takes the text between the parentheses and splits it on commas. For
                // "rgba(255,0,0,0.5)" this gives four parts, and alpha is round(0.5*255)=128.
                String[] parts = c.substring(c.indexOf('(') + 1, c.indexOf(')')).split(",");
                int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
                return Color.argb(alpha, Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            }
        } catch (RuntimeException e) {
            // unreadable: falls through to black
        }
        return Color.BLACK;
    }
}

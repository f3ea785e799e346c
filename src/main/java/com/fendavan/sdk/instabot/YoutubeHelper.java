/*
 * Tests URLs against one pattern and returns its first group. That group is the 11-character video
 * id made of letters, digits, underscores or hyphens.
 */
package com.fendavan.sdk.instabot;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises YouTube video links (watch?v=, youtu.be/, embed/) and takes their video id.
 */
public class YoutubeHelper {

    private static final Pattern VIDEO_ID = Pattern.compile(
            "^(?:https?://)?(?:www\\.|m\\.)?(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/)|youtu\\.be/)([\\w-]{11})");

    public static boolean isYoutubeUrl(String url) {
        return url != null && VIDEO_ID.matcher(url).find();
    }

    public static String extractVideoIdFromUrl(String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = VIDEO_ID.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }
}

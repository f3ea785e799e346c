// Stand-in for Google Play services' GoogleAnalytics (Google Analytics is not served here): the trackers
// it makes hand their hits to it, and it keeps them in memory instead of sending them anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final List<Map<String, String>> hits = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker configuration resource (R.xml) names no server here, so it isn't read. */
    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    synchronized void dispatch(Map<String, String> hit) {
        hits.add(hit);
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}

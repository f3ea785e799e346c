// Stand-in for Google Play services' analytics Tracker (Google Analytics is not served here): a sent hit
// gets the tracker's screen name and is kept by GoogleAnalytics.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> params = new HashMap<>();

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public void setSessionTimeout(long seconds) {
        params.put("&sessionTimeout", String.valueOf(seconds));
    }

    public void enableExceptionReporting(boolean enable) {
        params.put("&exceptionReporting", String.valueOf(enable));
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(params);
        sent.putAll(hit);
        analytics.dispatch(sent);
    }
}

package com.fendavan.sdk.analytics;

import java.util.List;

/**
 * Body of POST /events.
 */
class Analytics {
    List<Event> events;
    String applicationSessionUUID;
}

/*
 * Contract for event tracking keyed by plugin and event name, with optional string metadata and a
 * map of local counters.
 */
package dev.e4studio.e4core.api.analytics;

import java.util.Map;

public interface AnalyticsService {
    boolean isEnabled();

    void trackEvent(String plugin, String event);

    void trackEvent(String plugin, String event, Map<String, String> metadata);

    Map<String, Long> getLocalCounters();
}

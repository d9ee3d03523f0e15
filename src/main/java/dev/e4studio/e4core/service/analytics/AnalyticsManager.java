/*
 * Keeps in-memory event counts and can also store each event. initialize reads analytics.enabled
 * (default true) and, if the database is also on, queues creation of the events table. trackEvent
 * then raises a counter and queues an insert, and shutdown only turns tracking off. Until
 * initialize runs, enabled is false and every event is dropped.
 */
package dev.e4studio.e4core.service.analytics;

import dev.e4studio.e4core.api.analytics.AnalyticsService;
import dev.e4studio.e4core.api.database.DatabaseService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Counts events locally under "plugin:event" and, while the database is enabled, stores a row per
 * event.
 */
public class AnalyticsManager implements AnalyticsService {

    private final JavaPlugin plugin;
    private final DatabaseService database;
    /**
     * Keyed by plugin + ":" + event, for example "e4Dependent:plugin_enabled". merge on this map
     * is atomic, so concurrent trackEvent calls do not lose counts.
     */
    private final Map<String, Long> counters = new ConcurrentHashMap<>();
    private volatile boolean enabled;

    public AnalyticsManager(JavaPlugin plugin, DatabaseService database) {
        this.plugin = plugin;
        this.database = database;
    }

    public void initialize() {
        enabled = plugin.getConfig().getBoolean("analytics.enabled", true);
        if (enabled && database.isEnabled()) {
            database.executeAsync("CREATE TABLE IF NOT EXISTS e4core_analytics_events ("
                + "plugin VARCHAR(64) NOT NULL, event VARCHAR(64) NOT NULL, metadata TEXT, created_at BIGINT NOT NULL)", statement -> {
                });
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void trackEvent(String plugin, String event) {
        trackEvent(plugin, event, Map.of());
    }

    @Override
    public void trackEvent(String plugin, String event, Map<String, String> metadata) {
        if (!enabled) {
            return;
        }
        // Adds the key at 1 if it is missing and otherwise adds 1, so the second call for the same
        // pair gives 2. This counting happens even while the database is off.
        counters.merge(plugin + ":" + event, 1L, Long::sum);
        if (database.isEnabled()) {
            database.executeAsync("INSERT INTO e4core_analytics_events (plugin, event, metadata, created_at) VALUES (?, ?, ?, ?)", statement -> {
                statement.setString(1, plugin);
                statement.setString(2, event);
                // Metadata is stored as Map.toString text, so Map.of("version", "2.1") becomes
                // {version=2.1}.
                statement.setString(3, metadata.toString());
                statement.setLong(4, System.currentTimeMillis());
            });
        }
    }

    @Override
    public Map<String, Long> getLocalCounters() {
        // Returns an unmodifiable snapshot that later events do not change.
        return Map.copyOf(counters);
    }

    public void shutdown() {
        // Counters are kept, and inserts already queued on the database thread still run.
        enabled = false;
    }
}

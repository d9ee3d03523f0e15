/*
 * Listens for plug-in enable and disable events. For each plug-in that the plugin manager service
 * reports as managed, other than e4Core itself, it counts the change in analytics and, while the
 * database is enabled, queues a row into e4core_plugin_lifecycle. Both handlers feed into record,
 * which gets each service from the core plug-in at call time instead of keeping a reference to it.
 */
package dev.e4studio.e4core.listener;

import dev.e4studio.e4core.E4CorePlugin;
import dev.e4studio.e4core.service.database.DatabaseManager;

import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;

/**
 * Tracks and records the enabling and disabling of e4-managed plugins.
 */
public class PluginLifecycleListener implements Listener {

    /**
     * The core plug-in, used both to skip e4Core's own events and to reach whichever services are
     * current.
     */
    private final E4CorePlugin plugin;

    public PluginLifecycleListener(E4CorePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        record(event.getPlugin(), "plugin_enabled");
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        record(event.getPlugin(), "plugin_disabled");
    }

    /**
     * Reads the services through the plugin on every event, because reloadRuntime replaces them.
     */
    private void record(Plugin changed, String event) {
        // The equals test comes first, so isManagedPlugin is never asked about e4Core itself.
        if (changed.equals(plugin) || !plugin.getPluginManagerService().isManagedPlugin(changed)) {
            return;
        }

        // Read once, so the analytics metadata and the stored row carry the same version text.
        String version = changed.getPluginMeta().getVersion();
        plugin.getAnalyticsManager().trackEvent(changed.getName(), event, Map.of("version", version));

        DatabaseManager database = plugin.getDatabaseManager();
        if (database.isEnabled()) {
            // The table is created on every tracked change. The parameterless binder is empty.
            // executeAsync runs statements in order on one thread, so this CREATE always finishes
            // before the INSERT queued after it.
            database.executeAsync("CREATE TABLE IF NOT EXISTS e4core_plugin_lifecycle ("
                + "plugin VARCHAR(64) NOT NULL, version VARCHAR(64), event VARCHAR(32) NOT NULL, changed_at BIGINT NOT NULL)", statement -> {
                });
            database.executeAsync("INSERT INTO e4core_plugin_lifecycle (plugin, version, event, changed_at) VALUES (?, ?, ?, ?)", statement -> {
                statement.setString(1, changed.getName());
                statement.setString(2, version);
                statement.setString(3, event);
                // The time is taken when the statement runs on the database thread, not when the
                // event fired.
                statement.setLong(4, System.currentTimeMillis());
            });
        }
    }
}

/*
 * Public facade through which other plugins reach the hosting plugin, its database and analytics
 * services, the managed-plugin service and the core version string.
 */
package dev.e4studio.e4core.api;

import dev.e4studio.e4core.api.analytics.AnalyticsService;
import dev.e4studio.e4core.api.database.DatabaseService;
import dev.e4studio.e4core.api.plugin.E4PluginService;

import org.bukkit.plugin.java.JavaPlugin;

public interface E4Core {
    JavaPlugin getPlugin();

    DatabaseService getDatabase();

    AnalyticsService getAnalytics();

    E4PluginService getPlugins();

    String getCoreVersion();
}

/*
 * Exposes one runtime's services through the E4Core interface. The constructor fixes the plug-in,
 * database, analytics and plugin services in final fields, and each getter returns the same
 * instance, so code that still holds an older core keeps using that core's services.
 */
package dev.e4studio.e4core.service;

import dev.e4studio.e4core.api.E4Core;
import dev.e4studio.e4core.api.analytics.AnalyticsService;
import dev.e4studio.e4core.api.database.DatabaseService;
import dev.e4studio.e4core.api.plugin.E4PluginService;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The core published through E4CoreProvider; a reload publishes a new one over fresh services.
 */
public class E4CoreImpl implements E4Core {

    private final JavaPlugin plugin;
    private final DatabaseService database;
    private final AnalyticsService analytics;
    private final E4PluginService plugins;

    public E4CoreImpl(JavaPlugin plugin, DatabaseService database, AnalyticsService analytics, E4PluginService plugins) {
        this.plugin = plugin;
        this.database = database;
        this.analytics = analytics;
        this.plugins = plugins;
    }

    @Override
    public JavaPlugin getPlugin() {
        return plugin;
    }

    @Override
    public DatabaseService getDatabase() {
        return database;
    }

    @Override
    public AnalyticsService getAnalytics() {
        return analytics;
    }

    @Override
    public E4PluginService getPlugins() {
        return plugins;
    }

    @Override
    public String getCoreVersion() {
        // Read from the plug-in's metadata on each call rather than stored; the tests expect 1.0.0
        // here.
        return plugin.getPluginMeta().getVersion();
    }
}

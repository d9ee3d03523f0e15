/*
 * Bukkit entry point that writes the default config, builds the runtime services in a fixed order,
 * registers the /e4core command and a lifecycle listener, and publishes the core API through
 * E4CoreProvider. A reload shuts down the analytics and database services and then rebuilds every
 * service from the freshly read config. Disabling records a final event, shuts those two down and
 * clears the provider. The getters hand out whatever instances the last build created, so a
 * reference kept from before a reload points at a shut-down service.
 */
package dev.e4studio.e4core;

import dev.e4studio.e4core.api.E4Core;
import dev.e4studio.e4core.api.E4CoreProvider;
import dev.e4studio.e4core.api.plugin.E4PluginService;
import dev.e4studio.e4core.command.E4CoreCommand;
import dev.e4studio.e4core.command.E4CoreCommandCompleter;
import dev.e4studio.e4core.listener.PluginLifecycleListener;
import dev.e4studio.e4core.service.E4CoreImpl;
import dev.e4studio.e4core.service.analytics.AnalyticsManager;
import dev.e4studio.e4core.service.catalog.PluginCatalogService;
import dev.e4studio.e4core.service.database.DatabaseManager;
import dev.e4studio.e4core.service.install.PluginInstallerService;
import dev.e4studio.e4core.service.plugin.E4PluginManager;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class E4CorePlugin extends JavaPlugin {

    private DatabaseManager databaseManager;
    private AnalyticsManager analyticsManager;
    private PluginCatalogService catalogService;
    private PluginInstallerService installerService;
    private E4PluginManager pluginManagerService;
    private E4Core coreApi;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        if (!initializeRuntime()) {
            getLogger().severe("[e4Core] Runtime could not be initialized, disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // The command and listener are registered only after the runtime exists, so the getters
        // they call return built services.
        registerCommands();
        registerListeners();

        analyticsManager.trackEvent("e4Core", "core_enabled");
        getLogger().info("[e4Core] Enabled successfully.");
    }

    @Override
    public void onDisable() {
        // These fields stay null when the runtime was never built, so each shutdown is guarded.
        if (analyticsManager != null) {
            analyticsManager.trackEvent("e4Core", "core_disabled");
            analyticsManager.shutdown();
        }

        if (databaseManager != null) {
            databaseManager.shutdown();
        }

        // Clearing the provider makes require() in other plugins throw instead of returning a core
        // whose services are shut down.
        E4CoreProvider.clear();
    }

    /**
     * The config is reloaded first so the new services read the new values. Analytics is stopped
     * before the database it was built on. The command and listener are not registered again; they
     * go through the getters, so they pick up the new instances.
     */
    public boolean reloadRuntime() {
        reloadConfig();

        if (analyticsManager != null) {
            analyticsManager.shutdown();
        }
        if (databaseManager != null) {
            databaseManager.shutdown();
        }

        return initializeRuntime();
    }

    /**
     * Delegates to the plugin manager from the latest runtime build. The command calls this only
     * after reloadRuntime succeeds.
     */
    public E4PluginService.ReloadResult reloadManagedPlugins() {
        return pluginManagerService.reloadManagedPlugins();
    }

    /**
     * Order matters: the database comes before analytics, which takes it; the catalog comes before
     * the installer and the validation that use it; bindCore follows the core's creation. The core
     * is published last, so the provider never hands out a half-built core.
     */
    private boolean initializeRuntime() {
        databaseManager = new DatabaseManager(this);
        databaseManager.initialize();

        analyticsManager = new AnalyticsManager(this, databaseManager);
        analyticsManager.initialize();

        catalogService = new PluginCatalogService(this);
        catalogService.initialize();

        pluginManagerService = new E4PluginManager(this);

        coreApi = new E4CoreImpl(this, databaseManager, analyticsManager, pluginManagerService);
        pluginManagerService.bindCore(coreApi);

        installerService = new PluginInstallerService(this, catalogService, analyticsManager);

        validateManagedPluginsInCatalog();

        E4CoreProvider.setInstance(coreApi);
        return true;
    }

    /**
     * Only logs a warning for each managed plugin missing from the catalog; nothing is disabled or
     * changed.
     */
    private void validateManagedPluginsInCatalog() {
        for (Plugin plugin : pluginManagerService.getManagedPlugins()) {
            if (!catalogService.hasPluginName(plugin.getName())) {
                getLogger().warning("[e4Core] Plugin '" + plugin.getName()
                    + "' depende de e4Core pero no está en el catálogo interno. "
                    + "Agrégalo en dev.e4studio.e4core.service.catalog.InternalPluginCatalog para habilitar /e4core download "
                    + plugin.getName());
            }
        }
    }

    private void registerCommands() {
        // getCommand returns null when plugin.yml does not declare the command, so registration is
        // skipped with a warning.
        PluginCommand command = getCommand("e4core");
        if (command == null) {
            getLogger().warning("[e4Core] Command e4core is not defined in plugin.yml.");
            return;
        }
        command.setExecutor(new E4CoreCommand(this));
        command.setTabCompleter(new E4CoreCommandCompleter(this));
    }

    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new PluginLifecycleListener(this), this);
    }

    /**
     * Each getter returns the current field, which is replaced on every reload.
     */
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    public PluginCatalogService getCatalogService() {
        return catalogService;
    }

    public PluginInstallerService getInstallerService() {
        return installerService;
    }

    public E4PluginManager getPluginManagerService() {
        return pluginManagerService;
    }
}

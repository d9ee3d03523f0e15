/*
 * Finds the server plugins that depend on e4Core and reloads them by disabling and re-enabling
 * each one. A plugin counts as managed when e4Core, ignoring case, appears in its hard or soft
 * dependencies, and the owning plugin itself is excluded. Reload hooks on E4ManagedPlugin
 * implementations run only after bindCore has supplied the core instance.
 */
package dev.e4studio.e4core.service.plugin;

import dev.e4studio.e4core.api.E4Core;
import dev.e4studio.e4core.api.lifecycle.E4ManagedPlugin;
import dev.e4studio.e4core.api.plugin.E4PluginService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class E4PluginManager implements E4PluginService {

    private final JavaPlugin owner;
    private E4Core core;

    public E4PluginManager(JavaPlugin owner) {
        this.owner = owner;
    }

    public void bindCore(E4Core core) {
        this.core = core;
    }

    @Override
    public List<String> getManagedPluginNames() {
        List<String> names = new ArrayList<>();
        for (Plugin plugin : getManagedPlugins()) {
            names.add(plugin.getName());
        }
        return names;
    }

    @Override
    public ReloadResult reloadManagedPlugins() {
        PluginManager pluginManager = owner.getServer().getPluginManager();
        List<Plugin> managed = getManagedPlugins();

        List<String> failed = new ArrayList<>();
        int reloaded = 0;

        for (Plugin plugin : managed) {
            if (!plugin.isEnabled()) {
                continue;
            }

            try {
                if (plugin instanceof E4ManagedPlugin reloadAware && core != null) {
                    reloadAware.beforeE4CoreReload(core);
                }

                // The after hook runs only if enable returns without throwing; an exception
                // anywhere in this block records the plugin as failed and moves on to the next.
                pluginManager.disablePlugin(plugin);
                pluginManager.enablePlugin(plugin);

                if (plugin instanceof E4ManagedPlugin reloadAware && core != null) {
                    reloadAware.afterE4CoreReload(core);
                }

                reloaded++;
            } catch (Exception exception) {
                owner.getLogger().warning("[e4Core] Could not reload plugin '" + plugin.getName() + "': " + exception.getMessage());
                failed.add(plugin.getName());
            }
        }

        return new ReloadResult(managed.size(), reloaded, failed.size(), failed);
    }

    /**
     * Stream.toList returns an unmodifiable list, built fresh from the server's plugin list on
     * each call.
     */
    public List<Plugin> getManagedPlugins() {
        return Arrays.stream(owner.getServer().getPluginManager().getPlugins())
                .filter(plugin -> !plugin.equals(owner))
                .filter(this::isManagedPlugin)
                .toList();
    }

    public boolean isManagedPlugin(Plugin plugin) {
        List<String> depend = plugin.getPluginMeta().getPluginDependencies();
        List<String> softDepend = plugin.getPluginMeta().getPluginSoftDependencies();
        return hasCoreDependency(depend) || hasCoreDependency(softDepend);
    }

    private boolean hasCoreDependency(List<String> dependencies) {
        return dependencies.stream().anyMatch(dependency -> dependency.equalsIgnoreCase("e4Core"));
    }
}

// Stand-in for the Paper API: an event about one plug-in.
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

public abstract class PluginEvent {

    private final Plugin plugin;

    protected PluginEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}

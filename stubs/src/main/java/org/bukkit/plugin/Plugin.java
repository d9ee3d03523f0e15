// Stand-in for the Paper API: a loaded plug-in as other code sees it.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

public interface Plugin {
    String getName();

    boolean isEnabled();

    PluginMeta getPluginMeta();
}

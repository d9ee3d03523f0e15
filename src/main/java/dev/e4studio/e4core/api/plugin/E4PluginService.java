/*
 * Lists the names of managed plugins and reloads them, reporting the total, reloaded and failed
 * counts and the failed names.
 */
package dev.e4studio.e4core.api.plugin;

import java.util.List;

public interface E4PluginService {
    List<String> getManagedPluginNames();

    ReloadResult reloadManagedPlugins();

    record ReloadResult(int total, int reloaded, int failed, List<String> failedPlugins) {
    }
}

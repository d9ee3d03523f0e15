/*
 * Builds an in-memory catalog from the built-in entries and answers lookups on it. initialize must
 * run before find, getAll or hasPluginName return anything, because the map starts empty; each
 * later call clears and rebuilds it. Entries are keyed by their lowercased key in insertion order,
 * so key lookups ignore case and listings follow catalog order.
 */
package dev.e4studio.e4core.service.catalog;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCatalogService {

    private final JavaPlugin plugin;
    private final Map<String, CatalogPluginEntry> entries = new LinkedHashMap<>();

    public PluginCatalogService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        entries.clear();
        for (CatalogPluginEntry entry : InternalPluginCatalog.entries()) {
            if (entry == null) {
                continue;
            }

            String key = entry.key();
            String pluginName = entry.pluginName();
            String fileName = entry.fileName();
            String url = entry.url();

            // Entries missing a key, plugin name or file name are skipped with a warning, so every
            // stored entry has all three set.
            if (key == null || key.isBlank() || pluginName == null || pluginName.isBlank() || fileName == null || fileName.isBlank()) {
                plugin.getLogger().warning("[e4Core] Invalid internal catalog entry detected and ignored.");
                continue;
            }

            if (url == null || url.isBlank()) {
                plugin.getLogger().warning("[e4Core] Catalog entry '" + key + "' has empty URL and will be ignored.");
                continue;
            }

            // Keys that differ only in case collide here; the first one seen stays and later ones
            // are logged and dropped.
            String normalizedKey = key.toLowerCase(Locale.ROOT);
            if (entries.containsKey(normalizedKey)) {
                plugin.getLogger().warning("[e4Core] Duplicate internal catalog key '" + key + "'. Keeping first value.");
                continue;
            }

            entries.put(normalizedKey, entry);
        }

        plugin.getLogger().info("[e4Core] Loaded " + entries.size() + " catalog plugin entries.");
    }

    public Optional<CatalogPluginEntry> find(String key) {
        if (key == null || key.isBlank()) {
            return Optional.empty();
        }

        CatalogPluginEntry byKey = entries.get(key.toLowerCase(Locale.ROOT));
        if (byKey != null) {
            return Optional.of(byKey);
        }

        // The key lookup above does not trim, but this fallback does: " e4Economy " misses the map
        // as " e4economy ", then matches the plugin name e4Economy ignoring case.
        String normalizedInput = key.trim();
        for (CatalogPluginEntry entry : entries.values()) {
            if (entry.pluginName().equalsIgnoreCase(normalizedInput)) {
                return Optional.of(entry);
            }
        }

        return Optional.empty();
    }

    /**
     * Read-only live view over the map values, so it reflects later initialize calls and keeps
     * catalog order.
     */
    public Collection<CatalogPluginEntry> getAll() {
        return Collections.unmodifiableCollection(entries.values());
    }

    public boolean hasPluginName(String pluginName) {
        if (pluginName == null || pluginName.isBlank()) {
            return false;
        }

        for (CatalogPluginEntry entry : entries.values()) {
            if (entry.pluginName().equalsIgnoreCase(pluginName.trim())) {
                return true;
            }
        }

        return false;
    }
}

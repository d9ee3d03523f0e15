/*
 * Immutable record holding one catalog item's key, names, download URL and description.
 */
package dev.e4studio.e4core.service.catalog;

public record CatalogPluginEntry(
        String key,
        String pluginName,
        String fileName,
        String url,
        String description
) {
}

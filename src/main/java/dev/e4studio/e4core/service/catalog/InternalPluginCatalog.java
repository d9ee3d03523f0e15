/*
 * Fixed, built-in list of downloadable plugins that the catalog service reads; the class only
 * holds a static factory and cannot be instantiated.
 */
package dev.e4studio.e4core.service.catalog;

import java.util.List;

public final class InternalPluginCatalog {

    private InternalPluginCatalog() {
    }

    public static List<CatalogPluginEntry> entries() {
        // List.of returns an immutable list and rejects null elements, so each call builds the
        // same four entries in the order the catalog later keeps.
        return List.of(
                new CatalogPluginEntry("e4example", "e4Example", "e4Example.jar", "https://downloads.catalog.example/plugins/e4Example-latest.jar", "Plugin de ejemplo para pruebas"),
                new CatalogPluginEntry("e4economy", "e4Economy", "e4Economy.jar", "https://downloads.catalog.example/plugins/e4Economy-latest.jar", "Sistema de economía para servidores Acme"),
                new CatalogPluginEntry("e4survival", "e4Survival", "e4Survival.jar", "https://downloads.catalog.example/plugins/e4Survival-latest.jar", "Módulo survival base del ecosistema"),
                new CatalogPluginEntry("e4moderation", "e4Moderation", "e4Moderation.jar", "https://downloads.catalog.example/plugins/e4Moderation-latest.jar", "Herramientas de moderación y administración")
        );
    }
}

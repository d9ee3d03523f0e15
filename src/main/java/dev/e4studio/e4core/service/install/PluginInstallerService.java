/*
 * Downloads a catalog plugin's jar into the server plugins folder and then tries to load and
 * enable it. installPluginAsync resolves the entry on the calling thread and runs the download and
 * file moves in an asynchronous scheduler task. It then hands the result back to the main server
 * thread for activation or error reporting. Analytics events record download and install success
 * or failure, and the command sender is told of each outcome.
 */
package dev.e4studio.e4core.service.install;

import dev.e4studio.e4core.api.analytics.AnalyticsService;
import dev.e4studio.e4core.service.catalog.CatalogPluginEntry;
import dev.e4studio.e4core.service.catalog.PluginCatalogService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.UnknownDependencyException;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginInstallerService {

    private final JavaPlugin plugin;
    private final PluginCatalogService catalogService;
    private final AnalyticsService analyticsService;

    public PluginInstallerService(JavaPlugin plugin, PluginCatalogService catalogService, AnalyticsService analyticsService) {
        this.plugin = plugin;
        this.catalogService = catalogService;
        this.analyticsService = analyticsService;
    }

    /**
     * Unknown keys or names stop here, with no task scheduled and no analytics event.
     */
    public void installPluginAsync(String key, CommandSender sender) {
        Optional<CatalogPluginEntry> optionalEntry = catalogService.find(key);
        if (optionalEntry.isEmpty()) {
            sender.sendMessage(Component.text("Plugin no encontrado en catálogo: " + key, NamedTextColor.RED));
            sender.sendMessage(Component.text("Usa /e4core list para ver opciones.", NamedTextColor.YELLOW));
            return;
        }

        CatalogPluginEntry entry = optionalEntry.get();
        sender.sendMessage(Component.text("Descargando " + entry.pluginName() + "...", NamedTextColor.YELLOW));

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // The plugins folder is taken as the parent of this plugin's own data folder; a
                // data folder with no parent fails the install.
                Path pluginsDir = plugin.getDataFolder().toPath().getParent();
                if (pluginsDir == null) {
                    throw new IOException("No se pudo determinar la carpeta plugins del servidor.");
                }

                Path downloadsDir = plugin.getDataFolder().toPath().resolve("downloads");
                Files.createDirectories(downloadsDir);

                Path targetFile = pluginsDir.resolve(entry.fileName());
                // The jar is first written under downloads with a .part suffix, so an interrupted
                // transfer never leaves a partial jar in the plugins folder.
                Path tempFile = downloadsDir.resolve(entry.fileName() + ".part");

                download(entry, tempFile);
                Files.move(tempFile, targetFile, StandardCopyOption.REPLACE_EXISTING);

                analyticsService.trackEvent("e4Core", "plugin_download_success");

                // Loading and enabling plugins goes back onto the main server thread, as Bukkit
                // expects for plugin manager calls.
                plugin.getServer().getScheduler().runTask(plugin, () -> activatePluginIfPossible(entry, targetFile, sender));
            } catch (Exception exception) {
                analyticsService.trackEvent("e4Core", "plugin_download_fail");
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        sender.sendMessage(Component.text("Error al descargar plugin: " + exception.getMessage(), NamedTextColor.RED))
                );
            }
        });
    }

    /**
     * Timeouts come from config in milliseconds, defaulting to 10000 to connect and 20000 to read;
     * getResponseCode sends the request, and any status of 400 or more becomes an IOException
     * naming the entry key.
     */
    private void download(CatalogPluginEntry entry, Path output) throws IOException {
        int connectTimeout = plugin.getConfig().getInt("downloads.connect-timeout-ms", 10000);
        int readTimeout = plugin.getConfig().getInt("downloads.read-timeout-ms", 20000);

        HttpURLConnection connection = (HttpURLConnection) URI.create(entry.url()).toURL().openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestProperty("User-Agent", "e4Core-Installer/1.0");

        int responseCode = connection.getResponseCode();
        if (responseCode >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + responseCode + " al descargar " + entry.key());
        }

        // REPLACE_EXISTING overwrites a .part file left by an earlier attempt, and the finally
        // block disconnects whether or not the copy succeeds.
        try (InputStream stream = connection.getInputStream()) {
            Files.copy(stream, output, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Runs on the main thread once the jar is in place; no branch removes the downloaded file,
     * each only reports what happened.
     */
    private void activatePluginIfPossible(CatalogPluginEntry entry, Path file, CommandSender sender) {
        PluginManager pluginManager = plugin.getServer().getPluginManager();
        // A plugin already registered under the same name is not loaded a second time, so the new
        // jar takes effect only after a restart.
        Plugin alreadyLoaded = pluginManager.getPlugin(entry.pluginName());
        if (alreadyLoaded != null) {
            sender.sendMessage(Component.text(
                    "Plugin descargado en /plugins, pero '" + entry.pluginName() + "' ya estaba cargado. Reinicia el servidor para aplicar la nueva versión.",
                    NamedTextColor.YELLOW));
            return;
        }

        // auto-enable defaults to true when the config key is absent.
        boolean autoEnable = plugin.getConfig().getBoolean("downloads.auto-enable", true);
        if (!autoEnable) {
            sender.sendMessage(Component.text(
                    "Plugin descargado correctamente en /plugins. Actívalo manualmente o reinicia el servidor.",
                    NamedTextColor.GREEN));
            return;
        }

        try {
            Plugin loaded = pluginManager.loadPlugin(file.toFile());
            pluginManager.enablePlugin(loaded);
            sender.sendMessage(Component.text("Plugin " + loaded.getName() + " instalado y activado correctamente.", NamedTextColor.GREEN));
            analyticsService.trackEvent("e4Core", "plugin_install_success");
        } catch (InvalidPluginException | InvalidDescriptionException | UnknownDependencyException exception) {
            sender.sendMessage(Component.text(
                    "Plugin descargado, pero no se pudo activar automáticamente: " + exception.getMessage(),
                    NamedTextColor.YELLOW));
            analyticsService.trackEvent("e4Core", "plugin_install_fail");
        }
    }
}

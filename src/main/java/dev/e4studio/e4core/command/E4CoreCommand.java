/*
 * Handles the /e4core subcommands status, reload, list and download once the sender holds the
 * admin permission. Replies go out as Spanish Adventure text components. Every path returns true,
 * so Bukkit never prints the usage text from plugin.yml.
 */
package dev.e4studio.e4core.command;

import dev.e4studio.e4core.E4CorePlugin;
import dev.e4studio.e4core.api.plugin.E4PluginService;
import dev.e4studio.e4core.service.catalog.CatalogPluginEntry;

import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class E4CoreCommand implements CommandExecutor {

    private final E4CorePlugin plugin;

    public E4CoreCommand(E4CorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission is checked before any subcommand, including the read-only status.
        if (!sender.hasPermission("e4core.admin")) {
            sender.sendMessage(Component.text("No tienes permiso para usar este comando.", NamedTextColor.RED));
            return true;
        }

        // With no arguments the command shows status. The length test short-circuits, so args[0]
        // is read only when it exists.
        if (args.length == 0 || args[0].equalsIgnoreCase("status")) {
            sender.sendMessage(Component.text("[e4Core] Estado:", NamedTextColor.GOLD));
            sender.sendMessage(Component.text("- Versión: " + plugin.getPluginMeta().getVersion(), NamedTextColor.GRAY));
            // The database type is shown only while the database is enabled.
            sender.sendMessage(Component.text("- Database: " + (
                plugin.getDatabaseManager().isEnabled()
                    ? "ON (" + plugin.getDatabaseManager().getType() + ")"
                    : "OFF"), NamedTextColor.GRAY));
            sender.sendMessage(Component.text("- Analytics: " + (
                plugin.getAnalyticsManager().isEnabled() ? "ON" : "OFF"), NamedTextColor.GRAY));
            sender.sendMessage(Component.text("- Plugins e4 detectados: "
                + plugin.getPluginManagerService().getManagedPluginNames().size(), NamedTextColor.GRAY));
            return true;
        }

        // The runtime is rebuilt first and the managed plugins are reloaded only if that succeeds.
        // For total=3, reloaded=2, failed=1 the summary is yellow and a red line then lists the
        // failed names; green is used only when failed is 0.
        if (args[0].equalsIgnoreCase("reload")) {
            sender.sendMessage(Component.text("Recargando runtime de e4Core y plugins e4Studio...", NamedTextColor.YELLOW));
            boolean runtimeOk = plugin.reloadRuntime();
            if (!runtimeOk) {
                sender.sendMessage(Component.text("Runtime de e4Core falló al recargar. Revisa consola.", NamedTextColor.RED));
                return true;
            }

            E4PluginService.ReloadResult result = plugin.reloadManagedPlugins();
            sender.sendMessage(Component.text(
                "Recarga completada: total=" + result.total()
                    + ", recargados=" + result.reloaded()
                    + ", fallidos=" + result.failed(), result.failed() == 0 ? NamedTextColor.GREEN : NamedTextColor.YELLOW));

            if (!result.failedPlugins().isEmpty()) {
                sender.sendMessage(Component.text("Fallidos: " + String.join(", ", result.failedPlugins()), NamedTextColor.RED));
            }
            return true;
        }

        if (args[0].equalsIgnoreCase("list")) {
            // Lists catalog keys, not plugin names. An empty catalog joins to an empty string and
            // gets the "Catálogo vacío." reply.
            String available = plugin.getCatalogService().getAll()
                .stream()
                .map(CatalogPluginEntry::key)
                .collect(Collectors.joining(", "));
            sender.sendMessage(Component.text(available.isBlank() ? "Catálogo vacío." : "Catálogo: " + available, NamedTextColor.AQUA));
            return true;
        }

        if (args[0].equalsIgnoreCase("download")) {
            // Only args[1] is used, and any further arguments are ignored.
            if (args.length < 2) {
                sender.sendMessage(Component.text("Uso: /" + label + " download <pluginName|id>", NamedTextColor.RED));
                return true;
            }

            // A missing downloads.enabled key counts as true, so downloads are allowed unless the
            // config turns them off.
            if (!plugin.getConfig().getBoolean("downloads.enabled", true)) {
                sender.sendMessage(Component.text("Las descargas están deshabilitadas en config.yml", NamedTextColor.RED));
                return true;
            }

            // The raw argument, a plugin name or an id, goes to the installer, which reports back
            // to the sender itself.
            plugin.getInstallerService().installPluginAsync(args[1], sender);
            return true;
        }

        // Any other first argument falls through to this usage line.
        sender.sendMessage(Component.text("Uso: /" + label + " [status|reload|list|download <pluginName|id>]", NamedTextColor.RED));
        return true;
    }
}

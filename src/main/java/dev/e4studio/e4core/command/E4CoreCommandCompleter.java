/*
 * Suggests tab completions for /e4core: subcommand names for the first argument, and catalog
 * plugin names for the second argument after download. Every other position gets an empty list.
 */
package dev.e4studio.e4core.command;

import dev.e4studio.e4core.E4CorePlugin;
import dev.e4studio.e4core.service.catalog.CatalogPluginEntry;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class E4CoreCommandCompleter implements TabCompleter {

    private final E4CorePlugin plugin;

    public E4CoreCommandCompleter(E4CorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> values = new ArrayList<>();
            // Matching is a lowercase prefix test, so an empty input offers all four subcommands
            // in a fixed order, "re" offers only reload, and "D" offers download.
            String input = args[0].toLowerCase();
            if ("status".startsWith(input)) {
                values.add("status");
            }
            if ("reload".startsWith(input)) {
                values.add("reload");
            }
            if ("list".startsWith(input)) {
                values.add("list");
            }
            if ("download".startsWith(input)) {
                values.add("download");
            }
            return values;
        }

        // Matching ignores case, but the name is returned with its catalog casing; "ess" matches a
        // plugin named "EssentialsX". These suggestions are plugin names, whereas list shows keys.
        if (args.length == 2 && args[0].equalsIgnoreCase("download")) {
            String input = args[1].toLowerCase();
            List<String> matches = new ArrayList<>();
            for (CatalogPluginEntry entry : plugin.getCatalogService().getAll()) {
                if (entry.pluginName().toLowerCase().startsWith(input)) {
                    matches.add(entry.pluginName());
                }
            }
            return matches;
        }

        // Returns an immutable empty list, so no completions are offered beyond the second
        // argument.
        return List.of();
    }
}

// Stand-in for the Paper server: runs the plug-in jars in <folder>/plugins and the commands typed
// at the console; a line with a tab prints the completions of what stands before the tab.
package org.bukkit;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private static final Logger LOGGER = Logger.getLogger("Server");

    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            System.out.println(PlainTextComponentSerializer.plainText().serialize(message));
        }
    };

    public Server(File folder) {
        this.pluginsFolder = new File(folder, "plugins");
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        Server server = new Server(new File(args.length > 0 ? args[0] : "run"));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            int tab = line.indexOf('\t');
            if (tab >= 0) {
                System.out.println(server.tabComplete(server.console, line.substring(0, tab)));
            } else if (!line.isBlank()) {
                server.dispatchCommand(server.console, line);
            }
        }
        server.stop();
        System.exit(0);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Loads every jar of the plugins folder, each after the plug-ins it depends on, then enables
     * them in that order.
     */
    public void start() {
        scheduler.callOnMainThread(() -> {
            Map<String, File> jars = new LinkedHashMap<>();
            File[] files = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
            for (File file : files == null ? new File[0] : files) {
                try {
                    jars.put(PluginManager.readMeta(file).getName(), file);
                } catch (InvalidDescriptionException exception) {
                    LOGGER.severe(exception.getMessage());
                }
            }
            while (!jars.isEmpty()) {
                load(jars.keySet().iterator().next(), jars);
            }
            for (Plugin plugin : pluginManager.getPlugins()) {
                try {
                    pluginManager.enablePlugin(plugin);
                } catch (RuntimeException exception) {
                    LOGGER.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), exception);
                }
            }
            return null;
        });
    }

    private void load(String name, Map<String, File> jars) {
        File file = jars.remove(name);
        if (file == null) {
            return;
        }
        try {
            PluginMeta meta = PluginManager.readMeta(file);
            // A depend entry that names no jar in the folder is skipped here and the plug-in still
            // loads, whereas Bukkit refuses to load a plug-in whose hard dependency is missing.
            meta.getPluginDependencies().forEach(dependency -> load(dependency, jars));
            meta.getPluginSoftDependencies().forEach(dependency -> load(dependency, jars));
            pluginManager.loadPlugin(file);
        } catch (Exception exception) {
            LOGGER.severe("Could not load " + file + ": " + exception.getMessage());
        }
    }

    /**
     * Disables the plug-ins in reverse load order and stops the scheduler.
     */
    public void stop() throws InterruptedException {
        scheduler.callOnMainThread(() -> {
            List<Plugin> loaded = Arrays.asList(pluginManager.getPlugins());
            for (int i = loaded.size() - 1; i >= 0; i--) {
                pluginManager.disablePlugin(loaded.get(i));
            }
            return null;
        });
        scheduler.shutdown();
    }

    /**
     * Runs one command line on the main thread, as the given sender.
     */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return false;
        }
        scheduler.callOnMainThread(() -> {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
            return null;
        });
        return true;
    }

    /**
     * Completions for the last word of a partly typed line; a trailing space starts a new word.
     */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || words.length < 2) {
            return List.of();
        }
        return scheduler.callOnMainThread(() -> command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }
}

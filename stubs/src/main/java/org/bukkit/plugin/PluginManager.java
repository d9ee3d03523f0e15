// Stand-in for the Paper API: loads plug-in jars, enables and disables them, and hands events to listeners.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class PluginManager {

    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    public PluginManager(Server server) {
        this.server = server;
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @SuppressWarnings("unchecked")
    public static PluginMeta readMeta(File file) throws InvalidDescriptionException {
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            Object yaml = entry == null ? null : new Yaml().load(jar.getInputStream(entry));
            if (yaml instanceof Map<?, ?> values && values.get("name") instanceof String && values.get("main") instanceof String) {
                return new PluginMeta((Map<String, Object>) values);
            }
        } catch (IOException | YAMLException exception) {
            throw new InvalidDescriptionException(file.getName() + ": " + exception.getMessage());
        }
        throw new InvalidDescriptionException("No plugin.yml with name and main in " + file.getName());
    }

    /**
     * Creates the main class in a class loader that also sees the classes of the plug-ins it
     * depends on, and registers the commands of its plugin.yml.
     */
    public Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException, UnknownDependencyException {
        PluginMeta meta = readMeta(file);
        List<Plugin> dependencies = new ArrayList<>();
        for (String name : meta.getPluginDependencies()) {
            Plugin dependency = plugins.get(name);
            if (dependency == null) {
                throw new UnknownDependencyException(meta.getName() + " needs " + name + ", which is not loaded");
            }
            dependencies.add(dependency);
        }
        meta.getPluginSoftDependencies().stream().map(plugins::get).filter(p -> p != null).forEach(dependencies::add);

        JavaPlugin plugin;
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader()) {
                @Override
                protected Class<?> findClass(String name) throws ClassNotFoundException {
                    try {
                        return super.findClass(name);
                    } catch (ClassNotFoundException missing) {
                        for (Plugin dependency : dependencies) {
                            try {
                                return dependency.getClass().getClassLoader().loadClass(name);
                            } catch (ClassNotFoundException ignored) {
                                // Tried in the next dependency.
                            }
                        }
                        throw missing;
                    }
                }
            };
            plugin = (JavaPlugin) loader.loadClass(meta.getMainClass()).getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError exception) {
            throw new InvalidPluginException("Cannot create " + meta.getMainClass(), exception);
        }
        plugin.init(server, meta, file, new File(file.getParentFile(), meta.getName()));
        plugins.put(meta.getName(), plugin);
        // Commands are registered here at load; Paper registers them when the plug-in is enabled.
        meta.getCommands().forEach(name -> server.registerCommand(new PluginCommand(name, plugin)));
        return plugin;
    }

    public void enablePlugin(Plugin plugin) {
        // An exception from onEnable reaches the caller and skips the enable event; Paper logs it
        // instead.
        if (!plugin.isEnabled()) {
            ((JavaPlugin) plugin).setEnabled(true);
            callEvent(new PluginEnableEvent(plugin));
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        ((JavaPlugin) plugin).setEnabled(false);
        // Paper fires the disable event before onDisable and unregisters listeners after it; here
        // the plug-in's own listeners miss it.
        handlers.removeIf(handler -> handler.plugin() == plugin);
        callEvent(new PluginDisableEvent(plugin));
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods count and a disabled plug-in is not refused, unlike Paper, which
        // also takes non-public handlers and throws for a disabled plug-in.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    private void callEvent(Object event) {
        // Handlers run in registration order; Paper orders them by EventPriority.
        for (Handler handler : List.copyOf(handlers)) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }
}

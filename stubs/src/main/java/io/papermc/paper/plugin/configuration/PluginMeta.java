// Stand-in for the Paper API: the plug-in's plugin.yml as read from its jar.
package io.papermc.paper.plugin.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class PluginMeta {

    private final Map<String, Object> yaml;

    public PluginMeta(Map<String, Object> yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        return (String) yaml.get("name");
    }

    /**
     * A missing version yields the text "null" here; Paper rejects a plugin.yml without one.
     */
    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMainClass() {
        return (String) yaml.get("main");
    }

    public List<String> getPluginDependencies() {
        return list("depend");
    }

    public List<String> getPluginSoftDependencies() {
        return list("softdepend");
    }

    @SuppressWarnings("unchecked")
    public Set<String> getCommands() {
        return ((Map<String, Object>) yaml.getOrDefault("commands", Map.of())).keySet();
    }

    @SuppressWarnings("unchecked")
    private List<String> list(String key) {
        return (List<String>) yaml.getOrDefault(key, List.of());
    }
}

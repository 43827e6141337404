// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * What a plugin's plugin.yml says about it: its name, version, main class and commands.
 */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    /**
     * Reads a plugin.yml; name and main are required.
     */
    public PluginDescriptionFile(InputStream stream) {
        Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (!(root instanceof Map)) {
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        Map<?, ?> map = (Map<?, ?>) root;
        if (map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml has no name or no main");
        }
        this.name = map.get("name").toString();
        this.version = map.get("version") == null ? "" : map.get("version").toString();
        this.main = map.get("main").toString();
        if (map.get("commands") instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) map.get("commands")).entrySet()) {
                Map<String, Object> properties = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map) {
                    for (Map.Entry<?, ?> property : ((Map<?, ?>) entry.getValue()).entrySet()) {
                        properties.put(property.getKey().toString(), property.getValue());
                    }
                }
                commands.put(entry.getKey().toString(), properties);
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /**
     * The commands section: each command's name with its properties (description, usage ...).
     */
    public Map<String, Map<String, Object>> getCommands() {
        return Collections.unmodifiableMap(commands);
    }
}

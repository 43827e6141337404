// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration in YAML, read and written with snakeyaml.
 */
public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        LoaderOptions loaderOptions = new LoaderOptions();
        return new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions, loaderOptions);
    }

    @Override
    public void loadFromString(String contents) throws IOException {
        Object root;
        try {
            root = yaml().load(contents);
        } catch (YAMLException e) {
            throw new IOException("invalid YAML", e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new IOException("the top level of a YAML configuration is not a map");
        }
        map.clear();
        if (root != null) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) root).entrySet()) {
                set(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
    }

    @Override
    public String saveToString() {
        if (map.isEmpty()) {
            return "";
        }
        return yaml().dump(toMap());
    }

    /**
     * Reads a YAML configuration from a file; an unreadable file gives an empty configuration.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException e) {
            // a missing or broken file reads as empty, as the server does
        }
        return config;
    }
}

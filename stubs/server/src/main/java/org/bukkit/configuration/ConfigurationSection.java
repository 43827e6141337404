// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.configuration;

import java.util.List;

/**
 * A section of a configuration. Paths are dotted ("a.b.c") and address nested sections; each getter
 * returns its default (given, or 0 / false / null / empty) when the path holds no value of that kind.
 */
public interface ConfigurationSection {
    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    double getDouble(String path, double def);

    long getLong(String path);

    long getLong(String path, long def);

    List<?> getList(String path);

    List<?> getList(String path, List<?> def);

    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);
}

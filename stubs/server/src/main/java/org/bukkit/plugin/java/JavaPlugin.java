// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.StandInServer;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plugin loaded from a jar. On construction it reads the plugin.yml of its class loader, takes the
 * server set in Bukkit and the data folder plugins/&lt;name&gt;/ under the working directory; a host
 * start may set all three with init instead.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File configFile;
    private Logger logger;
    private FileConfiguration newConfig;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    public JavaPlugin() {
        PluginDescriptionFile read = null;
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (stream != null) {
                read = new PluginDescriptionFile(stream);
            }
        } catch (IOException | RuntimeException e) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not read plugin.yml", e);
        }
        init(Bukkit.getServer(), read, read == null ? null : new File("plugins", read.getName()));
    }

    /**
     * Sets the server, the description and the data folder of this plugin (the host start calls it
     * before enabling the plugin).
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.configFile = dataFolder == null ? null : new File(dataFolder, "config.yml");
        this.logger = Logger.getLogger(description == null ? getClass().getSimpleName() : description.getName());
        this.newConfig = null;
        this.commands.clear();
        if (description != null) {
            for (String name : description.getCommands().keySet()) {
                commands.put(name.toLowerCase(), new PluginCommand(name, this));
            }
        }
    }

    /**
     * The command of this name that the plugin.yml declares, or null when it declares none.
     */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    @Override
    public String getName() {
        return description == null ? getClass().getSimpleName() : description.getName();
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Enables or disables this plugin, calling onEnable or onDisable when the state changes; on
     * enabling, the plugin.yml commands are registered with the stand-in server first.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            if (server instanceof StandInServer) {
                commands.values().forEach(((StandInServer) server)::registerCommand);
            }
            onEnable();
        } else {
            onDisable();
        }
    }

    /**
     * The config.yml of the data folder, read on first use.
     */
    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
    }

    /**
     * Copies the config.yml of the jar into the data folder unless one is there already.
     */
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /**
     * Writes the file of this name from the plugin's jar into the data folder, over a file already
     * there only when replace is set.
     */
    public void saveResource(String resourcePath, boolean replace) {
        File target = new File(dataFolder, resourcePath);
        if (target.exists() && !replace) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException(getName() + "'s jar holds no " + resourcePath);
            }
            target.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, resourcePath + " not written to " + dataFolder, e);
        }
    }

    /**
     * Called when the plugin is loaded, before it is enabled.
     */
    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String toString() {
        return getName();
    }
}

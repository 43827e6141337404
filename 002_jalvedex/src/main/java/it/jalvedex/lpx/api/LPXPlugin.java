package it.jalvedex.lpx.api;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Plugin specific LPX methods
 *
 */
public interface LPXPlugin extends Plugin {
    /**
     * Gets the plugin's logger.
     *
     * @return logger
     */
    @Override
    Logger getLogger();

    /**
     * Gets plugin's main folder.
     *
     * @return data folder
     */
    @Override
    File getDataFolder();

    /**
     * Gets plugin's description file.
     *
     * @return description file
     */
    @Override
    PluginDescriptionFile getDescription();

    /**
     * Gets instance of the server the plugin is running on.
     *
     * @return server
     */
    Server getServer();

    /**
     * Gets plugin's configuration file.
     *
     * @return config
     */
    FileConfiguration getConfig();

    /**
     * Reloads the plugin.
     */
    void reload();

    /**
     * Saves the plugin's default config file.
     */
    void saveDefaultConfig();
}

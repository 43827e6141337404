// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.EventManager;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.injector.SpigotChannelInjector;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.player.PlayerManager;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.player.PlayerManagerImpl;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.protocol.ProtocolManager;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerManager;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerManagerImpl;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.settings.PacketEventsSettings;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.LogManager;
import org.bukkit.plugin.Plugin;

import java.util.logging.Logger;

/** One library instance: settings, listeners, server and player managers. */
public class PacketEventsAPI {

    private final Object plugin;
    private final PacketEventsSettings settings = new PacketEventsSettings();
    private final EventManager eventManager = new EventManager();
    private final ServerManager serverManager = new ServerManagerImpl();
    private final PlayerManager playerManager = new PlayerManagerImpl();
    private final ProtocolManager protocolManager = new ProtocolManager();
    private final LogManager logManager = new LogManager();
    private final SpigotChannelInjector injector = new SpigotChannelInjector();
    private boolean loaded;
    private boolean initialized;

    public PacketEventsAPI(Object plugin) {
        this.plugin = plugin;
    }

    public void load() {
        if (!loaded) {
            serverManager.getVersion();
            loaded = true;
        }
    }

    public void init() {
        load();
        initialized = true;
    }

    /** Stops the instance and drops every registered listener. */
    public void terminate() {
        if (initialized) {
            eventManager.unregisterAllListeners();
            initialized = false;
        }
    }

    /** The plugin that built this instance. */
    public Object getPlugin() {
        return plugin;
    }

    /** The plugin's logger when the plugin is a Bukkit plugin, else a logger named PacketEvents. */
    public Logger getLogger() {
        return plugin instanceof Plugin ? ((Plugin) plugin).getLogger() : Logger.getLogger("PacketEvents");
    }

    public SpigotChannelInjector getInjector() {
        return injector;
    }

    public LogManager getLogManager() {
        return logManager;
    }

    public PacketEventsSettings getSettings() {
        return settings;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public ProtocolManager getProtocolManager() {
        return protocolManager;
    }
}

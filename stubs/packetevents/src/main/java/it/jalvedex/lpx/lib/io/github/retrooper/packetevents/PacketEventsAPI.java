// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents;

import it.jalvedex.check.HandshakeHandler;
import it.jalvedex.check.JoinGuard;
import it.jalvedex.check.ProtocolAdapter;
import it.jalvedex.check.ProtocolSupportBridge;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.EventManager;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.injector.SpigotChannelInjector;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.player.PlayerManager;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.protocol.ProtocolManager;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerManager;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerManagerImpl;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.settings.PacketEventsSettings;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.LogManager;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import java.util.logging.Logger;

/** One library instance: settings, listeners, server and player managers. */
public class PacketEventsAPI {

    private final Object plugin;
    private final PacketEventsSettings settings = new PacketEventsSettings();
    private final EventManager eventManager = new EventManager();
    private final ServerManager serverManager = new ServerManagerImpl();
    private PlayerManager playerManager;
    private final ProtocolManager protocolManager = new ProtocolManager();
    private final LogManager logManager = new LogManager();
    private final SpigotChannelInjector injector = new SpigotChannelInjector();
    private boolean loaded;
    private boolean initialized;

    public PacketEventsAPI(Object plugin) {
        this.plugin = plugin;
    }

    /**
     * Starts the library's own parts that the first commit holds: ProtocolAdapter becomes the player manager,
     * HandshakeHandler the first packet listener, and the injector goes into the server's listening channels.
     */
    public void load() {
        if (!loaded) {
            serverManager.getVersion();
            playerManager = new ProtocolAdapter();
            eventManager.registerListener(new HandshakeHandler());
            injector.inject();
            loaded = true;
        }
    }

    /**
     * Loads, then asks the plugin manager whether ProtocolSupport is enabled (ProtocolSupportBridge) before any
     * client connects, and registers the library's join listener (JoinGuard) with the server's plugin manager.
     */
    public void init() {
        load();
        if (!initialized) {
            ProtocolSupportBridge.checkIfProtocolSupportIsPresent();
            Bukkit.getPluginManager().registerEvents(new JoinGuard((Plugin) plugin), (Plugin) plugin);
            initialized = true;
        }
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

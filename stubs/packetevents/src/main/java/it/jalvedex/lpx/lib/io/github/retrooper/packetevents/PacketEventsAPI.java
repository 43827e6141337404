// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.EventManager;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.player.PlayerManager;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerManager;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.settings.PacketEventsSettings;

/** One library instance: settings, listeners, server and player managers. */
public class PacketEventsAPI {

    private final Object plugin;
    private final PacketEventsSettings settings = new PacketEventsSettings();
    private final EventManager eventManager = new EventManager();
    private final ServerManager serverManager = new ServerManager();
    private final PlayerManager playerManager = new PlayerManager();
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
}

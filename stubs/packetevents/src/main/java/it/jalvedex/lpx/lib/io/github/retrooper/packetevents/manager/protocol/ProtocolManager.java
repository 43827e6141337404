// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.protocol;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The known connections: each player's channel by the player's UUID, and each channel's connection. */
public class ProtocolManager {

    public static final Map<UUID, Object> CHANNELS = new ConcurrentHashMap<>();
    public static final Map<Object, User> USERS = new ConcurrentHashMap<>();

    /** The channel recorded for the player with this UUID, or null. */
    public Object getChannel(UUID uuid) {
        return uuid == null ? null : CHANNELS.get(uuid);
    }

    /** The connection of the channel, or null. */
    public User getUser(Object channel) {
        return channel == null ? null : USERS.get(channel);
    }
}

// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.player;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Maps platform players (org.bukkit.entity.Player) to their connections and sends packets to them. */
public interface PlayerManager {

    /** The player's latency in milliseconds. */
    int getPing(Object player);

    /** The version of the player's client. */
    ClientVersion getClientVersion(Object player);

    /** The netty channel of the player's connection, or null when none is known. */
    Object getChannel(Object player);

    /** The player's connection, or null when none is known. */
    User getUser(Object player);

    /** Sends the packet to the player; does nothing when the player's connection is not known. */
    default void sendPacket(Object player, PacketWrapper<?> wrapper) {
        User user = getUser(player);
        if (user != null) {
            user.sendPacket(wrapper);
        }
    }
}

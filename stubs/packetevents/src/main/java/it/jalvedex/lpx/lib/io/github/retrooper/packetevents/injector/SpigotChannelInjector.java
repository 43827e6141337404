// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.injector;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;

/** Ties platform players to their connections. */
public class SpigotChannelInjector {

    /** Records that the player (org.bukkit.entity.Player) plays on the user's connection. */
    public void updatePlayer(User user, Object player) {
        PacketEvents.getAPI().getPlayerManager().setUser(player, user);
    }
}

// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.injector;

import io.netty.channel.Channel;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.protocol.ProtocolManager;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;
import org.bukkit.entity.Player;

import java.util.UUID;

/** Ties platform players to their connections. */
public class SpigotChannelInjector {

    /**
     * Records that the player (org.bukkit.entity.Player) plays on the user's connection; the record is
     * dropped when the channel closes.
     */
    public void updatePlayer(User user, Object player) {
        Object channel = user.getChannel();
        if (channel == null) {
            return;
        }
        UUID uuid = ((Player) player).getUniqueId();
        ProtocolManager.CHANNELS.put(uuid, channel);
        ProtocolManager.USERS.put(channel, user);
        if (channel instanceof Channel) {
            ((Channel) channel).closeFuture().addListener(future -> {
                ProtocolManager.CHANNELS.remove(uuid, channel);
                ProtocolManager.USERS.remove(channel, user);
            });
        }
    }
}

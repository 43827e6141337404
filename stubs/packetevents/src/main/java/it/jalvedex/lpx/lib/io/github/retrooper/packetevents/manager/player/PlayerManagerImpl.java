// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.player;

import it.jalvedex.lpx.lib.com.github.retrooper.packetevents.util.SpigotReflectionUtil;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.protocol.ProtocolManager;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.netty.channel.ChannelHelper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;
import org.bukkit.entity.Player;

import java.util.UUID;

/** Finds a player's connection through its channel: the open one recorded for the player, else the server's. */
public class PlayerManagerImpl implements PlayerManager {

    @Override
    public int getPing(Object player) {
        return SpigotReflectionUtil.PING_METHOD_AVAILABLE ? SpigotReflectionUtil.getPing((Player) player)
                : SpigotReflectionUtil.getPlayerPingLegacy((Player) player);
    }

    /** The client's version when known, else the server's. */
    @Override
    public ClientVersion getClientVersion(Object player) {
        User user = getUser(player);
        if (user != null && user.getClientVersion() != null) {
            return user.getClientVersion();
        }
        return PacketEvents.getAPI().getServerManager().getVersion().toClientVersion();
    }

    @Override
    public Object getChannel(Object player) {
        UUID uuid = ((Player) player).getUniqueId();
        Object channel = PacketEvents.getAPI().getProtocolManager().getChannel(uuid);
        if (channel != null && !ChannelHelper.isOpen(channel)) {
            ProtocolManager.CHANNELS.remove(uuid, channel);
            channel = null;
        }
        if (channel == null) {
            channel = SpigotReflectionUtil.getChannel((Player) player);
            if (channel != null && ChannelHelper.isOpen(channel)) {
                ProtocolManager.CHANNELS.put(uuid, channel);
            }
        }
        return channel;
    }

    @Override
    public User getUser(Object player) {
        Object channel = getChannel(player);
        return channel == null ? null : PacketEvents.getAPI().getProtocolManager().getUser(channel);
    }
}

package it.jalvedex.lpx.api.server;

import io.netty.channel.Channel;

import org.bukkit.entity.Player;

/**
 * Reaches the server internals of one version: connections, channels and packets.
 */
public interface NMSAccessor {
    Object getMinecraftServerConnection();

    Object getPlayerConnection(Player player);

    Channel getChannel(Player player) throws Exception;

    void sendPacket(Player player, Object packet);

    void sendKickPacket(Player player, String message);
}

package it.jalvedex.anticheat;

import io.netty.channel.Channel;

import it.jalvedex.lpx.api.server.NMSAccessor;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.chat.IChatMutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutKickDisconnect;
import net.minecraft.server.MinecraftServer;

import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

/**
 * Bridges the generic accessor interface to one server build; every Player passed in must be a
 * CraftPlayer or the casts throw.
 */
public class CraftNMSAccessor implements NMSAccessor {

    @Override
    public Object getMinecraftServerConnection() {
        return MinecraftServer.getServer().ad();
    }

    @Override
    public Object getPlayerConnection(Player player) {
        // Both this and getChannel read the handle's connection field, so they refer to the same
        // player connection.
        return ((CraftPlayer) player).getHandle().b;
    }

    @Override
    public Channel getChannel(Player player) {
        return ((CraftPlayer) player).getHandle().b.a.m;
    }

    @Override
    public void sendPacket(Player player, Object packet) {
        ((CraftPlayer) player).getHandle().b.a((Packet<?>) packet);
    }

    @Override
    public void sendKickPacket(Player player, String reason) {
        // The reason is parsed as serialized chat JSON, not plain text, before being wrapped in
        // the kick packet.
        IChatMutableComponent component = IChatBaseComponent.ChatSerializer.a(reason);
        sendPacket(player, new PacketPlayOutKickDisconnect(component));
    }
}

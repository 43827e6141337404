package it.jalvedex.anticheat;

import io.netty.channel.Channel;

import it.jalvedex.lpx.api.server.NMSAccessor;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.chat.IChatMutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutKickDisconnect;
import net.minecraft.server.MinecraftServer;

import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

/**
 * Reaches the v1_19_R1 server internals; every Player passed in must be a CraftPlayer.
 */
public class NmsAccessorR1 implements NMSAccessor {

    @Override
    public Object getMinecraftServerConnection() {
        return MinecraftServer.getServer().ac();
    }

    @Override
    public Object getPlayerConnection(Player player) {
        return ((CraftPlayer) player).getHandle().b;
    }

    @Override
    public Channel getChannel(Player player) {
        return ((CraftPlayer) player).getHandle().b.b.m;
    }

    @Override
    public void sendPacket(Player player, Object packet) {
        ((CraftPlayer) player).getHandle().b.a((Packet<?>) packet);
    }

    @Override
    public void sendKickPacket(Player player, String message) {
        // The message is serialized chat JSON.
        IChatMutableComponent component = IChatBaseComponent.ChatSerializer.a(message);
        sendPacket(player, new PacketPlayOutKickDisconnect(component));
    }
}

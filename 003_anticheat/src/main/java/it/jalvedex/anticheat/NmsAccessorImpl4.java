/*
 * Adapts a Bukkit Player to server internals for the CraftBukkit v1_19_R2 package: each per-player
 * method casts the Player to CraftPlayer, takes its handle and reads field b or goes further
 * through it. sendKickPacket builds its packet and hands it to sendPacket, so both sends share one
 * path.
 */
package it.jalvedex.anticheat;

import io.netty.channel.Channel;

import it.jalvedex.lpx.api.server.NMSAccessor;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.chat.IChatMutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutKickDisconnect;
import net.minecraft.server.MinecraftServer;

import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class NmsAccessorImpl4 implements NMSAccessor {

    @Override
    public Object getMinecraftServerConnection() {
        return MinecraftServer.getServer().ac();
    }

    @Override
    public Object getPlayerConnection(Player player) {
        // A Player from any implementation other than CraftPlayer fails here with
        // ClassCastException.
        return ((CraftPlayer) player).getHandle().b;
    }

    @Override
    public Channel getChannel(Player player) throws Exception {
        return ((CraftPlayer) player).getHandle().b.b.m;
    }

    @Override
    public void sendPacket(Player player, Object packet) {
        ((CraftPlayer) player).getHandle().b.a((Packet<?>) packet);
    }

    @Override
    public void sendKickPacket(Player player, String message) {
        final IChatMutableComponent component = IChatBaseComponent.ChatSerializer.a(message);
        // The kick goes out through sendPacket, so it follows the same cast and handle path as any
        // other packet.
        sendPacket(player, new PacketPlayOutKickDisconnect(component));
    }
}

/*
 * Connects the plugin's server accessor interface to the running server's internals. Each
 * per-player method unwraps a Bukkit Player through CraftPlayer into the native player and follows
 * its fields to the connection, the network manager and the Netty channel. sendKickPacket builds a
 * chat component and sends it through sendPacket, so both outgoing routes use the same connection.
 */
package it.jalvedex.anticheat;

import io.netty.channel.Channel;

import it.jalvedex.lpx.api.server.NMSAccessor;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.chat.IChatMutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutKickDisconnect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.network.PlayerConnection;

import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class NmsAccessorV17 implements NMSAccessor {

  @Override
  public Object getMinecraftServerConnection() {
    return MinecraftServer.getServer().getServerConnection();
  }

  @Override
  public Object getPlayerConnection(Player player) {
    EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
    // Returned as Object so callers need no compile-time type for the connection; getChannel reads
    // the same field b as a PlayerConnection.
    return entityPlayer.b;
  }

  @Override
  public Channel getChannel(Player player) {
    EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
    PlayerConnection playerConnection = entityPlayer.b;
    NetworkManager networkManager = playerConnection.a;
    return networkManager.k;
  }

  @Override
  public void sendPacket(Player player, Object packet) {
    EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
    PlayerConnection playerConnection = entityPlayer.b;
    // An argument that is not a native Packet throws ClassCastException here.
    playerConnection.sendPacket((Packet<?>) packet);
  }

  @Override
  public void sendKickPacket(Player player, String string) {
    // The string goes to the chat serializer to become a component before it is wrapped in the
    // disconnect packet.
    IChatMutableComponent component = IChatBaseComponent.ChatSerializer.a(string);
    sendPacket(player, new PacketPlayOutKickDisconnect(component));
  }
}

package it.jalvedex.anticheat;

import io.netty.channel.Channel;

import it.jalvedex.lpx.api.server.NMSAccessor;

import net.minecraft.server.v1_8_R3.IChatBaseComponent;
import net.minecraft.server.v1_8_R3.MinecraftServer;
import net.minecraft.server.v1_8_R3.Packet;
import net.minecraft.server.v1_8_R3.PacketPlayOutKickDisconnect;

import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

/**
 * Binds the accessor to the v1_8_R3 server internals; every Player passed in must be a
 * CraftPlayer, or the casts throw ClassCastException.
 */
public class NmsAccessorImpl implements NMSAccessor
{
    public NmsAccessorImpl() {
    }

    @Override
    public Object getMinecraftServerConnection() {
        // Returned as Object so callers of the NMSAccessor interface need no compile-time link to
        // version-specific server classes.
        return MinecraftServer.getServer().getServerConnection();
    }

    @Override
    public Object getPlayerConnection(final Player player) {
        return ((CraftPlayer)player).getHandle().playerConnection;
    }

    @Override
    public Channel getChannel(final Player player) {
        return ((CraftPlayer)player).getHandle().playerConnection.networkManager.channel;
    }

    @Override
    public void sendPacket(final Player player, final Object packet) {
        ((CraftPlayer)player).getHandle().playerConnection.sendPacket((Packet<?>)packet);
    }

    @Override
    public void sendKickPacket(final Player player, final String text) {
        // The text is parsed as serialized chat JSON, not taken as a plain string, so a kick
        // reason must already be in that form.
        final IChatBaseComponent message = IChatBaseComponent.ChatSerializer.a(text);
        this.sendPacket(player, new PacketPlayOutKickDisconnect(message));
    }
}

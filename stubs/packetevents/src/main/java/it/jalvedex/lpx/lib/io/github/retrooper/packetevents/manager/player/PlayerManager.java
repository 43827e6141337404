// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.player;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Maps platform players to their connections and sends packets to them. */
public class PlayerManager {

    private final Map<Object, User> users = new ConcurrentHashMap<>();

    /** The connection of a player, or null when none is known. */
    public User getUser(Object player) {
        return player == null ? null : users.get(player);
    }

    /** The netty channel of a player's connection, or null when none is known. */
    public Object getChannel(Object player) {
        User user = getUser(player);
        return user == null ? null : user.getChannel();
    }

    /** Records the connection of a player (called by whoever accepts the connection). */
    public void setUser(Object player, User user) {
        if (user == null) {
            users.remove(player);
        } else {
            users.put(player, user);
        }
    }

    /**
     * Encodes the packet (id, then the wrapper's fields) and writes it to the player's channel. Does
     * nothing when the player has no known channel or the packet's id is not known for its version.
     */
    public void sendPacket(Object player, PacketWrapper<?> wrapper) {
        User user = getUser(player);
        if (user == null || !(user.getChannel() instanceof Channel)) {
            return;
        }
        int packetId = wrapper.getPacketTypeData().getNativePacketId();
        if (packetId < 0) {
            return;
        }
        Channel channel = (Channel) user.getChannel();
        ByteBuf buf = channel.alloc().buffer();
        int value = packetId;
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        wrapper.setBuffer(buf);
        wrapper.write();
        channel.writeAndFlush(buf);
    }
}

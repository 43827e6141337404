// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelPromise;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.ProtocolPacketEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.exception.PacketProcessException;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.protocol.ProtocolManager;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.ConnectionState;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;

/** Runs a packet through the registered listeners on its way into or out of the server. */
public final class PacketEventsImplHelper {

    private PacketEventsImplHelper() {
    }

    /**
     * Hands the packet in the buffer (id and body) to the listeners as a receive event. Returns the same
     * buffer: emptied when a listener cancelled the packet, else with its reader index back at the packet id
     * so that the server reads the whole packet (written again from the event's last wrapper when a listener
     * marked it for re-encoding).
     *
     * @throws PacketProcessException when the packet id can't be read
     */
    public static Object handleServerBoundPacket(Object channel, User user, Object player, Object buffer,
                                                 boolean autoProtocolTranslation) throws PacketProcessException {
        ByteBuf buf = (ByteBuf) buffer;
        int start = buf.readerIndex();
        PacketReceiveEvent event;
        try {
            event = new PacketReceiveEvent(channel, user, player, buf, autoProtocolTranslation);
        } catch (RuntimeException e) {
            throw new PacketProcessException("Failed to read the packet id", e);
        }
        PacketEvents.getAPI().getEventManager().callEvent(event);
        return afterListeners(event, buf, start);
    }

    /**
     * Hands a packet the server writes (id and body) to the listeners as a send event, and returns the buffer
     * as {@link #handleServerBoundPacket} does. The event's tasks run once the packet has been written. A login
     * success names the connection's player first: the user's profile is filled, the channel is recorded for
     * the player's UUID, and once the packet is sent the connection plays (the stand-in server has no
     * configuration phase).
     */
    public static Object handleClientBoundPacket(Object channel, User user, Object player, Object buffer,
                                                 ChannelPromise promise) throws PacketProcessException {
        ByteBuf buf = (ByteBuf) buffer;
        int start = buf.readerIndex();
        PacketSendEvent event;
        try {
            event = new PacketSendEvent(channel, user, player, buf, true);
        } catch (RuntimeException e) {
            throw new PacketProcessException("Failed to read the packet id", e);
        }
        if (event.getPacketType() == PacketType.Login.Server.LOGIN_SUCCESS) {
            readLoginSuccess(event, user, buf);
            event.getTasksAfterSend().add(() -> user.setConnectionState(ConnectionState.PLAY));
        }
        PacketEvents.getAPI().getEventManager().callEvent(event);
        if (!event.isCancelled() && !event.getTasksAfterSend().isEmpty()) {
            promise.addListener(future -> event.getTasksAfterSend().forEach(Runnable::run));
        }
        return afterListeners(event, buf, start);
    }

    private static void readLoginSuccess(PacketSendEvent event, User user, ByteBuf buf) {
        int body = buf.readerIndex();
        PacketWrapper<?> reader = PacketWrapper.createUniversalPacketWrapper(buf);
        UUID uuid = event.getServerVersion().isNewerThanOrEquals(ServerVersion.V_1_16) ? reader.readUUID()
                : UUID.fromString(reader.readString(36));
        user.getProfile().setUUID(uuid);
        user.getProfile().setName(reader.readString(16));
        ProtocolManager.CHANNELS.put(uuid, event.getChannel());
        buf.readerIndex(body);
    }

    private static ByteBuf afterListeners(ProtocolPacketEvent event, ByteBuf buf, int start) {
        if (event.isCancelled()) {
            buf.clear();
        } else if (event.needsReEncode() && event.getLastUsedWrapper() != null) {
            PacketWrapper<?> wrapper = event.getLastUsedWrapper();
            buf.clear();
            wrapper.setBuffer(buf);
            wrapper.writeVarInt(event.getPacketId());
            wrapper.write();
        } else {
            buf.readerIndex(start);
        }
        return buf;
    }
}

// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util;

import io.netty.buffer.ByteBuf;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.exception.PacketProcessException;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;

/** Runs a packet through the registered listeners on its way into the server. */
public final class PacketEventsImplHelper {

    private PacketEventsImplHelper() {
    }

    /**
     * Hands the packet in the buffer (id and body) to the listeners as a receive event. Returns the same
     * buffer: emptied when a listener cancelled the packet, else with its reader index back at the packet id
     * so that the server reads the whole packet.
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
        if (event.isCancelled()) {
            buf.clear();
        } else {
            buf.readerIndex(start);
        }
        return buf;
    }
}

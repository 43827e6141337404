/*
 * Wraps a received packet in an event typed as a play-phase client packet, with a clone that
 * copies the event over a retained duplicate of its buffer. A static String array is set up at
 * class load, can be read and replaced through a static getter and setter, and is shared by every
 * instance. The protected constructor reads that array and, only when it is null, hands a new
 * four-slot array to PacketWrapper.setState.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.exception.PacketProcessException;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

public class ChatEvent extends PacketReceiveEvent {
    /**
     * Shared by all instances; it holds null until the static block below runs.
     */
    private static String[] cachedStrings;

    static {
        // Static fields start null, so on first load this stores a three-slot array; later
        // setCachedStrings calls can replace it, including with null.
        if (getCachedStrings() == null) {
            setCachedStrings(new String[3]);
        }
    }

    public ChatEvent(Object channel, User connection, Object byteBuf, Object encoder, boolean sent) throws PacketProcessException {
        super(channel, connection, byteBuf, encoder, sent);
    }

    protected ChatEvent(int id, PacketTypeCommon type, ServerVersion serverVersion, Object channel, User connection, Object player, Object byteBuf) throws PacketProcessException {
        super(id, type, serverVersion, channel, connection, player, byteBuf);
        final String[] cached = getCachedStrings();

        // Taken only after setCachedStrings(null) has been called, because the static block leaves
        // the field non-null.
        if ((cached == null)) {
            PacketWrapper.setState(new String[4]);
        }
    }

    @Override
    public ChatEvent clone() {
        try {
            // The duplicate shares the buffer contents but carries its own reference, so the clone
            // can be released separately from this event.
            Object duplicate = ByteBufHelper.retainedDuplicate(getByteBuf());
            return new ChatEvent(this.getPacketId(), this.getPacketType(), this.getServerVersion(), this.getChannel(), getUser(), this.getPlayer(), duplicate);
        } catch (PacketProcessException e) {
            e.printStackTrace();
        }
        // Reached when the protected constructor throws, so callers of clone must handle null.
        return null;
    }

    @Override
    public PacketType.Play.Client getPacketType() {
        // Narrowing cast: an event whose type is not a play-phase client packet throws
        // ClassCastException here.
        return (PacketType.Play.Client) super.getPacketType();
    }

    public static void setCachedStrings(String[] cachedStrings) {
        ChatEvent.cachedStrings = cachedStrings;
    }

    public static String[] getCachedStrings() {
        return cachedStrings;
    }
}

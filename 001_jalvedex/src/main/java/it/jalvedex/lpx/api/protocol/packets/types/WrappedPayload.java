package it.jalvedex.lpx.api.protocol.packets.types;

import io.netty.buffer.ByteBuf;

import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;

import java.util.Collection;
import java.util.Set;

/**
 * A plugin message: its channel and its data.
 */
public class WrappedPayload extends WrappedPacket {
    /**
     * The channels on which clients before 1.13 send edited and signed books.
     */
    public static final Collection<String> BOOK_CHANNELS = Set.of("MC|BEdit", "MC|BSign");

    private final String channel;
    private final ByteBuf byteBuf;
    private boolean cancelled;

    public WrappedPayload(Object packet, String channel, ByteBuf byteBuf) {
        super(packet);
        this.channel = channel;
        this.byteBuf = byteBuf;
    }

    public String getChannel() {
        return channel;
    }

    public ByteBuf getByteBuf() {
        return byteBuf;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}

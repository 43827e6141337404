package it.jalvedex.lpx.api.protocol.packets.types;

import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;

/**
 * A raw network buffer, checked before it is decoded (key of the NETTY_A check).
 */
public class WrappedByteBuf extends WrappedPacket {
    public WrappedByteBuf(Object packet) {
        super(packet);
    }
}

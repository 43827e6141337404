package it.jalvedex.lpx.api.protocol;

import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;

/**
 * Wraps a server packet of one kind.
 */
@FunctionalInterface
public interface PacketToWrapped {
    WrappedPacket apply(Object packet);
}

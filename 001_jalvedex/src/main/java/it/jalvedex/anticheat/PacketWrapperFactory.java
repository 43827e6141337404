package it.jalvedex.anticheat;

import io.netty.buffer.ByteBuf;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Creates a packet wrapper around a buffer, to read or write an item stack outside a packet, and
 * releases its buffer afterwards.
 */
final class PacketWrapperFactory {
    private PacketWrapperFactory() {
    }

    /**
     * @param args {@code [long key, ProtocolPlayer player, ByteBuf buffer, boolean preVia]}
     * @return A wrapper that reads from and writes to the buffer.
     */
    static PacketWrapper<?> createWrapper(Object[] args) {
        ByteBuf buffer = (ByteBuf) args[2];
        return PacketWrapper.createUniversalPacketWrapper(buffer);
    }

    /**
     * Releases the wrapper's buffer, if there is a wrapper and its buffer is still held.
     */
    static void releaseWrapper(PacketWrapper<?> wrapper, long key) {
        if (wrapper == null) {
            return;
        }
        ByteBuf buffer = (ByteBuf) wrapper.buffer;
        if (buffer != null && buffer.refCnt() > 0) {
            buffer.release();
        }
    }
}

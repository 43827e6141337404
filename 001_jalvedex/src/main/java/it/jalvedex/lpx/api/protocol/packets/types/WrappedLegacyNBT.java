package it.jalvedex.lpx.api.protocol.packets.types;

import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;

/**
 * A server item stack and its NBT compound, read from a packet on old servers.
 */
public class WrappedLegacyNBT extends WrappedPacket {
    private final Object nbt;

    public WrappedLegacyNBT(Object itemStack, Object nbt) {
        super(itemStack);
        this.nbt = nbt;
    }
}

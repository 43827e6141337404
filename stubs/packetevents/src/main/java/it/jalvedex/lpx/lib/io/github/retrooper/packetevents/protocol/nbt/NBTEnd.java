// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt;

/**
 * The end tag, closing a compound on the wire.
 */
public final class NBTEnd extends NBT {

    public static final NBTEnd INSTANCE = new NBTEnd();

    private NBTEnd() {
    }

    @Override
    public NBTType<NBTEnd> getType() {
        return NBTType.END;
    }

    @Override
    public NBTEnd copy() {
        return this;
    }
}

// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt;

/**
 * A node of an NBT tree.
 */
public abstract class NBT {

    // Flow marker held for the obfuscated callers (NBT.nQ()).
    private static String marker = "";

    public abstract NBTType<?> getType();

    public abstract NBT copy();

    public static String nQ() {
        return marker;
    }
}

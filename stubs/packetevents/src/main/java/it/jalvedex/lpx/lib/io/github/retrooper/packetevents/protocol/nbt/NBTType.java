// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt;

import java.util.HashMap;
import java.util.Map;

/**
 * The kinds of NBT tags, with their network ids.
 */
public final class NBTType<T extends NBT> {

    private static final Map<Integer, NBTType<?>> BY_ID = new HashMap<>();

    public static final NBTType<NBT> END = new NBTType<>(0, "NBTEnd");
    public static final NBTType<NBTByte> BYTE = new NBTType<>(1, "NBTByte");
    public static final NBTType<NBTShort> SHORT = new NBTType<>(2, "NBTShort");
    public static final NBTType<NBTInt> INT = new NBTType<>(3, "NBTInt");
    public static final NBTType<NBTLong> LONG = new NBTType<>(4, "NBTLong");
    // NBTFloat is the plugin's own class, compiled after this library: the constant is raw.
    @SuppressWarnings("rawtypes")
    public static final NBTType FLOAT = new NBTType<>(5, "NBTFloat");
    public static final NBTType<NBTDouble> DOUBLE = new NBTType<>(6, "NBTDouble");
    public static final NBTType<NBTByteArray> BYTE_ARRAY = new NBTType<>(7, "NBTByteArray");
    public static final NBTType<NBTString> STRING = new NBTType<>(8, "NBTString");
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static final NBTType<NBTList> LIST = new NBTType<>(9, "NBTList");
    public static final NBTType<NBTCompound> COMPOUND = new NBTType<>(10, "NBTCompound");
    public static final NBTType<NBTIntArray> INT_ARRAY = new NBTType<>(11, "NBTIntArray");
    public static final NBTType<NBTLongArray> LONG_ARRAY = new NBTType<>(12, "NBTLongArray");

    private final int id;
    private final String name;

    private NBTType(int id, String name) {
        this.id = id;
        this.name = name;
        BY_ID.put(id, this);
    }

    public int getId() {
        return id;
    }

    public static NBTType<?> getById(int id) {
        return BY_ID.get(id);
    }

    @Override
    public String toString() {
        return name;
    }
}

// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt;

import java.util.Arrays;

/**
 * A long array NBT tag.
 */
public class NBTLongArray extends NBT {

    protected final long[] array;

    public NBTLongArray(long[] array) {
        this.array = array;
    }

    @Override
    public NBTType<NBTLongArray> getType() {
        return NBTType.LONG_ARRAY;
    }

    public long[] getValue() {
        return array;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Arrays.equals(array, ((NBTLongArray) obj).array);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(array);
    }

    @Override
    public NBTLongArray copy() {
        return new NBTLongArray(array.clone());
    }

    @Override
    public String toString() {
        return "LongArray(" + Arrays.toString(array) + ")";
    }
}

// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt;

import java.util.Arrays;

/**
 * A int array NBT tag.
 */
public class NBTIntArray extends NBT {

    protected final int[] array;

    public NBTIntArray(int[] array) {
        this.array = array;
    }

    @Override
    public NBTType<NBTIntArray> getType() {
        return NBTType.INT_ARRAY;
    }

    public int[] getValue() {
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
        return Arrays.equals(array, ((NBTIntArray) obj).array);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(array);
    }

    @Override
    public NBTIntArray copy() {
        return new NBTIntArray(array.clone());
    }

    @Override
    public String toString() {
        return "IntArray(" + Arrays.toString(array) + ")";
    }
}

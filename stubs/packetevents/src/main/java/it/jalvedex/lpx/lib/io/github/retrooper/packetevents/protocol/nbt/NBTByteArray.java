// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt;

import java.util.Arrays;

/**
 * A byte array NBT tag.
 */
public class NBTByteArray extends NBT {

    protected final byte[] array;

    public NBTByteArray(byte[] array) {
        this.array = array;
    }

    @Override
    public NBTType<NBTByteArray> getType() {
        return NBTType.BYTE_ARRAY;
    }

    public byte[] getValue() {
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
        return Arrays.equals(array, ((NBTByteArray) obj).array);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(array);
    }

    @Override
    public NBTByteArray copy() {
        return new NBTByteArray(array.clone());
    }

    @Override
    public String toString() {
        return "ByteArray(" + Arrays.toString(array) + ")";
    }
}

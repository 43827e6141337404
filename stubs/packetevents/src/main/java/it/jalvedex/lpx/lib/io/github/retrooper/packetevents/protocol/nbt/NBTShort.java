// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt;

/**
 * A short NBT tag.
 */
public class NBTShort extends NBTNumber {

    protected final short value;

    public NBTShort(short value) {
        this.value = value;
    }

    @Override
    public NBTType<NBTShort> getType() {
        return NBTType.SHORT;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public byte getAsByte() {
        return (byte) value;
    }

    @Override
    public short getAsShort() {
        return (short) value;
    }

    @Override
    public int getAsInt() {
        return (int) value;
    }

    @Override
    public long getAsLong() {
        return (long) value;
    }

    @Override
    public float getAsFloat() {
        return (float) value;
    }

    @Override
    public double getAsDouble() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return value == ((NBTShort) obj).value;
    }

    @Override
    public int hashCode() {
        return Short.hashCode(value);
    }

    @Override
    public NBTShort copy() {
        return this;
    }

    @Override
    public String toString() {
        return "Short(" + value + ")";
    }
}

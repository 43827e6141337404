// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt;

/**
 * A double NBT tag.
 */
public class NBTDouble extends NBTNumber {

    protected final double value;

    public NBTDouble(double value) {
        this.value = value;
    }

    @Override
    public NBTType<NBTDouble> getType() {
        return NBTType.DOUBLE;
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
        return value == ((NBTDouble) obj).value;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public NBTDouble copy() {
        return this;
    }

    @Override
    public String toString() {
        return "Double(" + value + ")";
    }
}

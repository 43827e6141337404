// The packet library's double tag (NBTDouble) in the NBT copy over Tag: only what TagCodecs calls.
package it.jalvedex.check;

public class DoubleTag extends Tag {

    private final double value;

    public DoubleTag(double value) {
        this.value = value;
    }

    @Override
    public NBTType<DoubleTag> getType() {
        return NBTType.DOUBLE;
    }

    public double getAsDouble() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DoubleTag && Double.compare(value, ((DoubleTag) obj).value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public DoubleTag copy() {
        return this;
    }
}

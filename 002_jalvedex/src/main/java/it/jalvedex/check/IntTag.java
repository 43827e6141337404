// The packet library's int tag (NBTInt) in the NBT copy over Tag: only what TagCodecs calls.
package it.jalvedex.check;

public class IntTag extends Tag {

    private final int value;

    public IntTag(int value) {
        this.value = value;
    }

    @Override
    public NBTType<IntTag> getType() {
        return NBTType.INT;
    }

    public int getAsInt() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IntTag && Integer.compare(value, ((IntTag) obj).value) == 0;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public IntTag copy() {
        return this;
    }
}

// The packet library's short tag (NBTShort) in the NBT copy over Tag: only what TagCodecs calls.
package it.jalvedex.check;

public class ShortTag extends Tag {

    private final short value;

    public ShortTag(short value) {
        this.value = value;
    }

    @Override
    public NBTType<ShortTag> getType() {
        return NBTType.SHORT;
    }

    public short getAsShort() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ShortTag && Short.compare(value, ((ShortTag) obj).value) == 0;
    }

    @Override
    public int hashCode() {
        return Short.hashCode(value);
    }

    @Override
    public ShortTag copy() {
        return this;
    }
}

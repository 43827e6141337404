// The packet library's float tag (NBTFloat) in the NBT copy over Tag: only what TagCodecs calls.
package it.jalvedex.check;

public class FloatTag extends Tag {

    private final float value;

    public FloatTag(float value) {
        this.value = value;
    }

    @Override
    public NBTType<FloatTag> getType() {
        return NBTType.FLOAT;
    }

    public float getAsFloat() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FloatTag && Float.compare(value, ((FloatTag) obj).value) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(value);
    }

    @Override
    public FloatTag copy() {
        return this;
    }
}

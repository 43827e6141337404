// The packet library's long tag (NBTLong) in the NBT copy over Tag: only what TagCodecs calls.
package it.jalvedex.check;

public class LongTag extends Tag {

    private final long value;

    public LongTag(long value) {
        this.value = value;
    }

    @Override
    public NBTType<LongTag> getType() {
        return NBTType.LONG;
    }

    public long getAsLong() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LongTag && Long.compare(value, ((LongTag) obj).value) == 0;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public LongTag copy() {
        return this;
    }
}

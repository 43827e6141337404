// The packet library's byte tag (NBTByte) in the NBT copy over Tag: only what TagCodecs calls.
package it.jalvedex.check;

public class ByteTag extends Tag {

    private final byte value;

    public ByteTag(byte value) {
        this.value = value;
    }

    @Override
    public NBTType<ByteTag> getType() {
        return NBTType.BYTE;
    }

    public byte getAsByte() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ByteTag && Byte.compare(value, ((ByteTag) obj).value) == 0;
    }

    @Override
    public int hashCode() {
        return Byte.hashCode(value);
    }

    @Override
    public ByteTag copy() {
        return this;
    }
}

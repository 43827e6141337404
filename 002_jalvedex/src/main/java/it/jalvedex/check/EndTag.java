// The packet library's end tag (NBTEnd) in the NBT copy over Tag: the one instance TagCodecs returns.
package it.jalvedex.check;

public final class EndTag extends Tag {

    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public NBTType<EndTag> getType() {
        return NBTType.END;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof EndTag;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public EndTag copy() {
        return this;
    }
}

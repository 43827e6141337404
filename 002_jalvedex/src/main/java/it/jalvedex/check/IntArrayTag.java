// The packet library's int array tag (NBTIntArray) in the NBT copy over Tag: only what TagCodecs calls.
package it.jalvedex.check;

import java.util.Arrays;

public class IntArrayTag extends Tag {

    private final int[] values;

    public IntArrayTag(int[] values) {
        this.values = values;
    }

    @Override
    public NBTType<IntArrayTag> getType() {
        return NBTType.INT_ARRAY;
    }

    public int[] getValue() {
        return values;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IntArrayTag && Arrays.equals(values, ((IntArrayTag) obj).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(values.clone());
    }
}

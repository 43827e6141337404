// adventure-nbt's IntArrayBinaryTag (not served), as CompoundTagBuilder names it: only the factory it calls, over a plain value.
package it.jalvedex.check;

interface IntArrayTagFactory extends Tag2 {
    int[] value();

    static IntArrayTagFactory intArrayBinaryTag(final int[] value) {
        return () -> value;
    }
}

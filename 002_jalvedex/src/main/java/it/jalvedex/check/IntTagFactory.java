// adventure-nbt's IntBinaryTag (not served), as CompoundTagBuilder names it: only the factory it calls, over a plain value.
package it.jalvedex.check;

interface IntTagFactory extends Tag2 {
    int value();

    static IntTagFactory intBinaryTag(final int value) {
        return () -> value;
    }
}

// adventure-nbt's ShortBinaryTag (not served), as CompoundTagBuilder names it: only the factory it calls, over a plain value.
package it.jalvedex.check;

interface ShortTagFactory extends Tag2 {
    short value();

    static ShortTagFactory shortBinaryTag(final short value) {
        return () -> value;
    }
}

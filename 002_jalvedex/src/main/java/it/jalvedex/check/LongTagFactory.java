// adventure-nbt's LongBinaryTag (not served), as CompoundTagBuilder names it: only the factory it calls, over a plain value.
package it.jalvedex.check;

interface LongTagFactory extends Tag2 {
    long value();

    static LongTagFactory longBinaryTag(final long value) {
        return () -> value;
    }
}

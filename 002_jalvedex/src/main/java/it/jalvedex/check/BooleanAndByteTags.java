// adventure-nbt's ByteBinaryTag (not served), as CompoundTagBuilder names it: only the constants and the factory
// it calls, over a plain value.
package it.jalvedex.check;

interface BooleanAndByteTags extends Tag2 {
    BooleanAndByteTags FALSE = byteBinaryTag((byte) 0);
    BooleanAndByteTags TRUE = byteBinaryTag((byte) 1);

    byte value();

    static BooleanAndByteTags byteBinaryTag(final byte value) {
        return () -> value;
    }
}

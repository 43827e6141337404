// adventure-nbt's ByteArrayBinaryTag (not served), as CompoundTagBuilder names it: only the factory it calls, over a plain value.
package it.jalvedex.check;

interface ByteArrayTagFactory extends Tag2 {
    byte[] value();

    static ByteArrayTagFactory byteArrayBinaryTag(final byte[] value) {
        return () -> value;
    }
}

// adventure-nbt's StringBinaryTag (not served), as CompoundTagBuilder names it: only the factory it calls, over a plain value.
package it.jalvedex.check;

interface StringTagFactory extends Tag2 {
    String value();

    static StringTagFactory stringBinaryTag(final String value) {
        return () -> value;
    }
}

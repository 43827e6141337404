// adventure-nbt's BinaryTagTypes (not served): the tag types DoubleTag2 and LongArrayTag2 return.
package it.jalvedex.check;

final class TagTypes {
    static final Bootstrap<DoubleTag2> DOUBLE = new Bootstrap<>();
    static final Bootstrap<LongArrayTag2> LONG_ARRAY = new Bootstrap<>();

    private TagTypes() {
    }
}

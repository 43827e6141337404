// adventure-nbt's BinaryTagType (not served): the type of a tag, as DoubleTag2 and LongArrayTag2 return it.
package it.jalvedex.check;

final class Bootstrap<T extends Tag2> {
}

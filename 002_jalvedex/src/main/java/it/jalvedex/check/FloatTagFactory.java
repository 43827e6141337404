// adventure-nbt's FloatBinaryTag (not served), as CompoundTagBuilder names it: only the factory it calls, over a plain value.
package it.jalvedex.check;

interface FloatTagFactory extends Tag2 {
    float value();

    static FloatTagFactory floatBinaryTag(final float value) {
        return () -> value;
    }
}

/*
 * Declares a fluent builder for compound tags, in which implementations supply the put and remove
 * primitives. Every typed default helper wraps its value in a tag from a factory and routes it
 * through put(key, tag). The type parameter R is what each call returns, so calls can be chained.
 */
package it.jalvedex.check;

import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CompoundTagBuilder<R> {
    /**
     * Interface fields are implicitly public, static and final, so this is computed once, when the
     * interface initializes.
     */
    public long seed = initSeed();
    static long initSeed() {
        return 55005584554047L;
    }

    public @NotNull R put(@NotNull String key, @NotNull Tag2 tag);

    public @NotNull R put(@NotNull TagEntry tag);

    public @NotNull R put(@NotNull Map<String, ? extends Tag2> tags);

    public default @NotNull R remove(final @NotNull String key) {
        // Passing a null consumer means nothing is called back with the removed tag.
        return this.remove(key, null);
    }

    public @NotNull R remove(@NotNull final String key, @Nullable final Consumer<? super Tag2> removedTagConsumer);

    public default @NotNull R putBoolean(@NotNull final String key, final boolean value) {
        // Booleans map to one of two constant tags instead of a new tag on each call.
        return this.put(key, value ? BooleanAndByteTags.TRUE : BooleanAndByteTags.FALSE);
    }

    public default @NotNull R putByte(@NotNull final String key, final byte value) {
        // Byte tags come from the same factory class as the boolean constants, so putBoolean and
        // putByte store the same kind of tag.
        return this.put(key, BooleanAndByteTags.byteBinaryTag(value));
    }

    public default @NotNull R putShort(@NotNull final String key, final short value) {
        return this.put(key, ShortTagFactory.shortBinaryTag(value));
    }

    public default @NotNull R putInt(@NotNull final String key, final int value) {
        return this.put(key, IntTagFactory.intBinaryTag(value));
    }

    public default @NotNull R putLong(@NotNull final String key, final long value) {
        return this.put(key, LongTagFactory.longBinaryTag(value));
    }

    public default @NotNull R putFloat(@NotNull final String key, final float value) {
        return this.put(key, FloatTagFactory.floatBinaryTag(value));
    }

    public default @NotNull R putDouble(@NotNull final String key, final double value) {
        return this.put(key, DoubleTag2.doubleBinaryTag(value));
    }

    public default @NotNull R putByteArray(@NotNull final String key, final byte @NotNull [] value) {
        return this.put(key, ByteArrayTagFactory.byteArrayBinaryTag(value));
    }

    public default @NotNull R putString(@NotNull final String key, @NotNull final String value) {
        return this.put(key, StringTagFactory.stringBinaryTag(value));
    }

    public default @NotNull R putIntArray(@NotNull final String key, final int @NotNull [] value) {
        return this.put(key, IntArrayTagFactory.intArrayBinaryTag(value));
    }

    public default @NotNull R putLongArray(@NotNull final String key, final long @NotNull [] value) {
        return this.put(key, LongArrayTag2.longArrayBinaryTag(value));
    }
}

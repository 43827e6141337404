/*
 * Contract for a tag wrapping a long array, exposed as a sized Iterable<Long> with primitive
 * iterator, spliterator, stream and per-element consumer access. Both static factories build a
 * LongArrayTagImpl from the varargs array, and type() defaults to TagTypes.LONG_ARRAY.
 */
package it.jalvedex.check;

import java.util.PrimitiveIterator;
import java.util.Spliterator;
import java.util.function.LongConsumer;
import java.util.stream.LongStream;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

public interface LongArrayTag2
        extends Sized,
        Iterable<Long> {
    @NotNull
    public static LongArrayTag2 longArrayBinaryTag(long @NotNull ... value) {
        return new LongArrayTagImpl(value);
    }

    /**
     * Same construction as longArrayBinaryTag; switching callers to that factory changes no
     * behavior.
     */
    @Deprecated
    @ApiStatus.ScheduledForRemoval(inVersion="5.0.0")
    @NotNull
    public static LongArrayTag2 of(long @NotNull ... value) {
        return new LongArrayTagImpl(value);
    }

    @Override
    @NotNull
    default public Bootstrap<LongArrayTag2> type() {
        return TagTypes.LONG_ARRAY;
    }

    public long @NotNull [] value();

    public int size();

    public long get(int index);

    @Override
    public PrimitiveIterator.@NotNull OfLong iterator();

    @Override
    public Spliterator.@NotNull OfLong spliterator();

    @NotNull
    public LongStream stream();

    public void forEachLong(@NotNull LongConsumer action);
}

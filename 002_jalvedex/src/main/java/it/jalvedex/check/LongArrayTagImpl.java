// adventure-nbt's LongArrayBinaryTagImpl (package-private upstream, not served): what LongArrayTag2 creates.
package it.jalvedex.check;

import java.util.Arrays;
import java.util.PrimitiveIterator;
import java.util.Spliterator;
import java.util.function.LongConsumer;
import java.util.stream.LongStream;

import org.jetbrains.annotations.NotNull;

final class LongArrayTagImpl extends AbstractIndexed implements LongArrayTag2 {
    private final long[] value;

    LongArrayTagImpl(final long[] value) {
        this.value = Arrays.copyOf(value, value.length);
    }

    @Override
    public long @NotNull [] value() {
        return Arrays.copyOf(this.value, this.value.length);
    }

    @Override
    public int size() {
        return this.value.length;
    }

    @Override
    public long get(final int index) {
        checkIndex(index, this.value.length);
        return this.value[index];
    }

    @Override
    public PrimitiveIterator.@NotNull OfLong iterator() {
        return Arrays.stream(this.value).iterator();
    }

    @Override
    public Spliterator.@NotNull OfLong spliterator() {
        return Arrays.spliterator(this.value);
    }

    @Override
    public @NotNull LongStream stream() {
        return Arrays.stream(this.value);
    }

    @Override
    public void forEachLong(final @NotNull LongConsumer action) {
        for (final long element : this.value) {
            action.accept(element);
        }
    }
}

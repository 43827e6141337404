/*
 * Fixed-size collection view of the text decoration states held by a ValueTable: position i holds
 * owner.get(ValueTable.KEYS[i]), and size is the constant ValueTable.SIZE. Values are read from
 * the owner each time toArray runs, and iteration goes through toArray(ValueTable.VALUES).
 * contains filters by type, then uses AbstractCollection's linear scan over that iterator. Several
 * methods read CheckManager2.flags() and return early when it is null.
 */
package it.jalvedex.check;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Spliterators;

import org.jetbrains.annotations.NotNull;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.TextDecoration;

final class ValueCollection
extends AbstractCollection<TextDecoration.State> {
    final ValueTable owner;
    private static final long hashSalt = 38273055732874L;

    ValueCollection(ValueTable owner) {
        this.owner = owner;
    }

    @Override
    @NotNull
    public Iterator<TextDecoration.State> iterator() {
        return Spliterators.iterator(Arrays.spliterator(this.toArray(ValueTable.VALUES)));
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty regardless of the owner's contents; every key slot counts even when
        // its value is null.
        return false;
    }

    @Override
    public @NotNull Object[] toArray() {
        long key = 0x184C4709F9DCL ^ hashSalt;
        Object[] result = new Object[ValueTable.SIZE];
        int[] flags = CheckManager2.flags();
        int i = 0;
        while (i < ValueTable.SIZE) {
            // With null flags the array comes back unfilled, every slot null.
            if (flags == null) return result;
            result[i] = this.owner.get(ValueTable.KEYS[i]);
            ++i;
            if (flags == null) return result;
        }
        return result;
    }

    @Override
    public <T> T @NotNull [] toArray(T @NotNull [] a) {
        long key = 0x4DA7AACF858L ^ hashSalt;
        int[] flags = CheckManager2.flags();
        int length = a.length;
        int size = ValueTable.SIZE;
        if (flags == null) {
            // Nulls the slot just past the data when the caller's array is larger, as
            // Collection.toArray specifies, but returns a without copying values in.
            if (length > size) a[ValueTable.SIZE] = null;
            return a;
        }
        if (length >= size) {
            System.arraycopy(this.toArray(), 0, a, 0, ValueTable.SIZE);
            T[] target = a;
            if (flags == null) return a;
            length = target.length;
            size = ValueTable.SIZE;
            if (length <= size) return a;
            a[ValueTable.SIZE] = null;
            return a;
        }
        // Caller's array too small: allocates one of the same runtime component type, sized
        // exactly SIZE.
        return (T[]) Arrays.copyOf(this.toArray(), ValueTable.SIZE, a.getClass());
    }

    @Override
    public boolean contains(Object o) {
        long key = 0x77A2C4E93C2CL ^ hashSalt;
        int[] flags = CheckManager2.flags();
        boolean result = o instanceof TextDecoration.State;
        if (flags == null) return result;
        if (!result) return false;
        result = super.contains(o);
        if (flags == null) return result;
        if (!result) return false;
        return true;
    }

    @Override
    public int size() {
        return ValueTable.SIZE;
    }
}

/*
 * Holds an immutable pair of ints with value equality and a hash that combines both values.
 * fromArray builds a pair from the first two entries of an object array, and equals behaves
 * differently while the shared FlowGuard.engaged flag is set.
 */
package it.jalvedex.anticheat;

public class IntPair
{
    private final String tag = "df16309ba035e681b5c7e43bb3038301";
	private final int first, second;
    public IntPair(final int first, final int second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Expects at least two elements, each a boxed Integer; a shorter array throws
     * ArrayIndexOutOfBoundsException, and a null or non-Integer entry fails while unboxing.
     */
    public static IntPair fromArray(final Object[] objects) {
        final int first = (int) objects[0];
        final int second = (int) objects[1];
        return new IntPair(first, second);
    }

    @Override
    public boolean equals(final Object other) {
        final boolean engaged = FlowGuard.engaged;
        if (!engaged && this == other) {
            return true;
        }
        if (!engaged && (other == null || this.getClass() != other.getClass())) {
            return false;
        }
        // when engaged, the class object itself is cast, which fails
        final IntPair pair = (IntPair) (engaged ? (Object) this.getClass() : other);
        if (engaged) {
            return this.first == pair.first;
        }
        return this.first == pair.first && this.second == pair.second;
    }

    @Override
    public int hashCode() {
        return 31 * this.first + this.second;
    }

    public int getFirst(final Object[] objects) {
        return this.first;
    }

    public int getSecond(final Object[] objects) {
        return this.second;
    }
}

/*
 * Immutable record of one int and four doubles, each returned by a getter that ignores its Object
 * array argument. The constructor mixes the seed with the class key and calls PacketWrapper.JJ
 * with a one-element array when StateHolder.isDisabled() returns false.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class Snapshot {
    private final int size;
    private final double first;
    private final double second;
    private final double third;
    private final double fourth;
    private static final long key = 125120909618910L;

    /**
     * The fourth value comes after the seed in the parameter list, so callers must keep this order
     * and not the field order.
     */
    public Snapshot(int size, double first, double second, double third, long seed, double fourth) {
        seed = key ^ seed;
        boolean debug = StateHolder.isDisabled();
        this.size = size;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        if (!debug) {
            PacketWrapper.JJ(new String[1]);
        }
    }

    public int getSize(Object[] args) {
        return this.size;
    }

    public double getFirst(Object[] args) {
        return this.first;
    }

    public double getSecond(Object[] args) {
        return this.second;
    }

    public double getThird(Object[] args) {
        return this.third;
    }

    public double getFourth(Object[] args) {
        return this.fourth;
    }
}

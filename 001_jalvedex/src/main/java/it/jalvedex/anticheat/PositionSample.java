/*
 * Holds one immutable sample of x, y, z, pitch and an int of flags, exposed through plain getters.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * A single position sample, immutable.
 */
public class PositionSample {
    private final double x;
    private final double y;
    private final double z;
    private final double pitch;
    private final int flags;
    private static final long key;

    static {
        key = 47888332046274L;
    }

    /**
     * Parameter order puts timestamp second, between x and y. The timestamp is only XORed with key
     * and is never stored.
     */
    public PositionSample(double x, long timestamp, double y, double z, double pitch, int flags) {
        timestamp = key ^ timestamp;
        String marker = RuntimeState.getMarker();
        try {
            this.x = x;
            this.y = y;
            this.z = z;
            this.pitch = pitch;
            this.flags = flags;
            if (marker != null) {
                PacketWrapper.JJ(new String[3]);
            }
        } catch (RuntimeException e) {
            throw unwrap(e);
        }
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getPitch() { return pitch; }
    /**
     * The args array is ignored.
     */
    public int getFlags(Object[] args) { return flags; }

    private static RuntimeException unwrap(RuntimeException x) { return x; }
}

/*
 * Static helpers that read wall-clock time in milliseconds; elapsedSince subtracts a start time
 * from now(). At class load the class also sets a two-slot PacketWrapper array if none is set yet.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Utility for elapsed-time measurements in milliseconds, based on
 * System.currentTimeMillis().
 */
public class TimeUtil {
    private static PacketWrapper[] wrappers;

    static {
        if (getWrappers() == null) {
            setWrappers(new PacketWrapper[2]);
        }
    }

    private TimeUtil() {
    }

    /**
     * args[0] must be a Long; a start time later than the current time gives a negative result.
     */
    public static long elapsedSince(Object[] args) {
        long startTime = (Long) args[0];
        return now(new Object[0]) - startTime;
    }

    public static long now(Object[] args) {
        return System.currentTimeMillis();
    }

    public static void setWrappers(PacketWrapper[] wrappers) {
        TimeUtil.wrappers = wrappers;
    }

    public static PacketWrapper[] getWrappers() {
        return wrappers;
    }
}

// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt;

/**
 * Small math helper used by the number tags.
 */
public final class MathHelper {

    private MathHelper() {
    }

    // Floor of a float, as an int
    public static int d(float value) {
        int truncated = (int) value;
        return value < truncated ? truncated - 1 : truncated;
    }
}

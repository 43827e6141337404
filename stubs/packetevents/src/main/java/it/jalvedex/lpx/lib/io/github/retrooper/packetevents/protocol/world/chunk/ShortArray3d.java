// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.chunk;

/**
 * One short per block of a section, indexed y, z, x (y << 8 | z << 4 | x).
 */
public class ShortArray3d {

    private final short[] data;

    public ShortArray3d(int size) {
        this.data = new short[size];
    }

    public short[] getData() {
        return data;
    }

    public int get(int x, int y, int z) {
        return data[y << 8 | z << 4 | x] & 0xFFFF;
    }

    public void set(int x, int y, int z, int value) {
        data[y << 8 | z << 4 | x] = (short) value;
    }
}

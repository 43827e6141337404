// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;

/**
 * An integer position, such as a block position.
 */
public class Vector3i {

    public final int x;
    public final int y;
    public final int z;

    public Vector3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A block position packed in a long, in the format of the running server. */
    public Vector3i(long packed) {
        this(packed, runningServerVersion());
    }

    /**
     * A block position packed in a long: x (26 bits), y (12), z (26) before 1.14; x (26), z (26),
     * y (12) from then on. Each part is signed.
     */
    public Vector3i(long packed, ServerVersion version) {
        if (version.isNewerThanOrEquals(ServerVersion.V_1_14)) {
            this.x = (int) (packed >> 38);
            this.y = (int) (packed << 52 >> 52);
            this.z = (int) (packed << 26 >> 38);
        } else {
            this.x = (int) (packed >> 38);
            this.y = (int) (packed << 26 >> 52);
            this.z = (int) (packed << 38 >> 38);
        }
    }

    private static ServerVersion runningServerVersion() {
        if (PacketEvents.getAPI() != null && PacketEvents.getAPI().getServerManager().getVersion() != null) {
            return PacketEvents.getAPI().getServerManager().getVersion();
        }
        return ServerVersion.getLatest();
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /** This position packed in a long for the given server version. */
    public long getSerializedPosition(ServerVersion version) {
        long packedX = (long) x & 0x3FFFFFFL;
        long packedY = (long) y & 0xFFFL;
        long packedZ = (long) z & 0x3FFFFFFL;
        if (version.isNewerThanOrEquals(ServerVersion.V_1_14)) {
            return packedX << 38 | packedZ << 12 | packedY;
        }
        return packedX << 38 | packedY << 26 | packedZ;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Vector3i)) {
            return false;
        }
        Vector3i other = (Vector3i) obj;
        return x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "X: " + x + ", Y: " + y + ", Z: " + z;
    }
}

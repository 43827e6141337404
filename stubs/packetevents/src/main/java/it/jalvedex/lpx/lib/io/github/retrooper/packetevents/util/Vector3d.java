// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBT;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTDouble;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTList;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTNumber;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * A position or offset with double parts.
 */
public class Vector3d {

    // Flow marker the obfuscated callers read and set (Vector3d.Oa() / Vector3d.lT(..)).
    private static PacketWrapper<?>[] flowMarkers;

    public final double x;
    public final double y;
    public final double z;

    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static PacketWrapper<?>[] Oa() {
        return flowMarkers;
    }

    public static void lT(PacketWrapper<?>[] markers) {
        flowMarkers = markers;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public static Vector3d read(PacketWrapper<?> wrapper) {
        return new Vector3d(wrapper.readDouble(), wrapper.readDouble(), wrapper.readDouble());
    }

    public static void write(PacketWrapper<?> wrapper, Vector3d vector) {
        wrapper.writeDouble(vector.x);
        wrapper.writeDouble(vector.y);
        wrapper.writeDouble(vector.z);
    }

    /** A list of three numbers. */
    public static Vector3d decode(NBT tag, ClientVersion version) {
        NBTList<?> list = (NBTList<?>) tag;
        return new Vector3d(((NBTNumber) list.getTag(0)).getAsDouble(),
                ((NBTNumber) list.getTag(1)).getAsDouble(),
                ((NBTNumber) list.getTag(2)).getAsDouble());
    }

    public static NBT encode(Vector3d vector, ClientVersion version) {
        NBTList<NBTDouble> list = new NBTList<>(NBTType.DOUBLE);
        list.addTag(new NBTDouble(vector.x));
        list.addTag(new NBTDouble(vector.y));
        list.addTag(new NBTDouble(vector.z));
        return list;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Vector3d)) {
            return false;
        }
        Vector3d other = (Vector3d) obj;
        return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0 && Double.compare(z, other.z) == 0;
    }

    @Override
    public int hashCode() {
        return (Double.hashCode(x) * 31 + Double.hashCode(y)) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "X: " + x + ", Y: " + y + ", Z: " + z;
    }
}

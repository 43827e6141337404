// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.color;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBT;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTInt;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTList;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTNumber;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;

/**
 * An RGB colour.
 */
public class Color {

    private final int red;
    private final int green;
    private final int blue;

    public Color(int red, int green, int blue) {
        this.red = red & 0xFF;
        this.green = green & 0xFF;
        this.blue = blue & 0xFF;
    }

    public Color(int rgb) {
        this(rgb >> 16, rgb >> 8, rgb);
    }

    public int asRGB() {
        return red << 16 | green << 8 | blue;
    }

    /** An int tag (0xRRGGBB) or a list of three numbers from 0 to 1. */
    public static Color decode(NBT tag, ClientVersion version) {
        if (tag instanceof NBTNumber) {
            return new Color(((NBTNumber) tag).getAsInt());
        }
        NBTList<?> list = (NBTList<?>) tag;
        return new Color(Math.round(((NBTNumber) list.getTag(0)).getAsFloat() * 255f),
                Math.round(((NBTNumber) list.getTag(1)).getAsFloat() * 255f),
                Math.round(((NBTNumber) list.getTag(2)).getAsFloat() * 255f));
    }

    public static NBT encode(Color color, ClientVersion version) {
        return new NBTInt(color.asRGB());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Color && ((Color) obj).asRGB() == asRGB();
    }

    @Override
    public int hashCode() {
        return asRGB();
    }

    @Override
    public String toString() {
        return String.format("#%06X", asRGB());
    }
}

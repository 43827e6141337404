// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * The data of a particle before 1.13: as many var-ints as the particle id takes (two for the item crack,
 * id 36: item id and damage; one for block crack 37, block dust 38 and falling dust 46: the block state;
 * none for the others).
 */
public class LegacyParticleData extends ParticleData implements LegacyConvertible {

    private final int[] values;

    private LegacyParticleData(int[] values) {
        this.values = values;
    }

    /** Zero values, as many as the particle id takes. */
    public static LegacyParticleData nullValue(int id) {
        return new LegacyParticleData(new int[size(id)]);
    }

    public static LegacyParticleData read(PacketWrapper<?> wrapper, int id) {
        int[] values = new int[size(id)];
        for (int i = 0; i < values.length; i++) {
            values[i] = wrapper.readVarInt();
        }
        return new LegacyParticleData(values);
    }

    /** Writes as many values as the particle id takes, 0 for those the data lacks. */
    public static void write(PacketWrapper<?> wrapper, int id, LegacyParticleData data) {
        for (int i = 0; i < size(id); i++) {
            wrapper.writeVarInt(i < data.values.length ? data.values[i] : 0);
        }
    }

    private static int size(int id) {
        switch (id) {
            case 36:
                return 2;
            case 37:
            case 38:
            case 46:
                return 1;
            default:
                return 0;
        }
    }

    /** Data read in this form is sent back as it was. */
    @Override
    public LegacyParticleData toLegacy(ClientVersion version) {
        return this;
    }
}

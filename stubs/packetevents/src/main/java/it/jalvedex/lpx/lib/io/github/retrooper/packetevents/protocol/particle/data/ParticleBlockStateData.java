// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * The data of the block, block marker and falling dust particles: a block state, kept as its global id.
 */
public class ParticleBlockStateData extends ParticleData {

    private final int blockStateId;

    public ParticleBlockStateData(int blockStateId) {
        this.blockStateId = blockStateId;
    }

    public static ParticleBlockStateData read(PacketWrapper<?> wrapper) {
        return new ParticleBlockStateData(wrapper.readVarInt());
    }

    public static void write(PacketWrapper<?> wrapper, ParticleBlockStateData data) {
        wrapper.writeVarInt(data.blockStateId);
    }
}

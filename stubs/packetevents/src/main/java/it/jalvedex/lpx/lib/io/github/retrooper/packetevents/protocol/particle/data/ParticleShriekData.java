// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * The data of the shriek particle (1.19 on): its delay in ticks.
 */
public class ParticleShriekData extends ParticleData {

    private final int delay;

    public ParticleShriekData(int delay) {
        this.delay = delay;
    }

    public static ParticleShriekData read(PacketWrapper<?> wrapper) {
        return new ParticleShriekData(wrapper.readVarInt());
    }

    public static void write(PacketWrapper<?> wrapper, ParticleShriekData data) {
        wrapper.writeVarInt(data.delay);
    }
}

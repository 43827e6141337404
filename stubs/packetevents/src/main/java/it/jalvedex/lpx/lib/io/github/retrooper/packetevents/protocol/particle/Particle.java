// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data.ParticleData;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.type.ParticleType;

/**
 * A particle: its type and the data that goes with it.
 */
public class Particle {

    private final ParticleType type;
    private final ParticleData data;

    public Particle(ParticleType type, ParticleData data) {
        this.type = type;
        this.data = data;
    }

    public ParticleType getType() {
        return type;
    }

    public ParticleData getData() {
        return data;
    }
}

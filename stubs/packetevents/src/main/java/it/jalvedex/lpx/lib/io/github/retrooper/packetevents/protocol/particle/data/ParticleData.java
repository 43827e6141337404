// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data;

/**
 * The extra data of a particle; the base kind carries none.
 */
public class ParticleData {

    public boolean isEmpty() {
        return true;
    }
}

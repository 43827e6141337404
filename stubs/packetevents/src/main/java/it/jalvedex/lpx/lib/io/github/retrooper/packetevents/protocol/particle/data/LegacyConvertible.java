// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;

/**
 * Particle data that can be sent in the numeric form of the releases before 1.13.
 */
public interface LegacyConvertible {

    LegacyParticleData toLegacy(ClientVersion version);
}

// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * The data of the dust particle as sent from 1.13 to 1.20.4: red, green, blue (0 to 1) and scale.
 */
public class ParticleDustData extends ParticleData {

    private final float red;
    private final float green;
    private final float blue;
    private final float scale;

    public ParticleDustData(float red, float green, float blue, float scale) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.scale = scale;
    }

    public static ParticleDustData read(PacketWrapper<?> wrapper) {
        return new ParticleDustData(wrapper.readFloat(), wrapper.readFloat(), wrapper.readFloat(), wrapper.readFloat());
    }

    public static void write(PacketWrapper<?> wrapper, ParticleDustData data) {
        wrapper.writeFloat(data.red);
        wrapper.writeFloat(data.green);
        wrapper.writeFloat(data.blue);
        wrapper.writeFloat(data.scale);
    }
}

// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * The data of the dust colour transition particle (1.17 to 1.20.4): the start colour (red, green, blue),
 * the scale, then the end colour.
 */
public class ParticleDustColorTransitionData extends ParticleData {

    private final float[] start;
    private final float scale;
    private final float[] end;

    public ParticleDustColorTransitionData(float[] start, float scale, float[] end) {
        this.start = start;
        this.scale = scale;
        this.end = end;
    }

    public static ParticleDustColorTransitionData read(PacketWrapper<?> wrapper) {
        float[] start = {wrapper.readFloat(), wrapper.readFloat(), wrapper.readFloat()};
        float scale = wrapper.readFloat();
        float[] end = {wrapper.readFloat(), wrapper.readFloat(), wrapper.readFloat()};
        return new ParticleDustColorTransitionData(start, scale, end);
    }

    public static void write(PacketWrapper<?> wrapper, ParticleDustColorTransitionData data) {
        for (float part : data.start) {
            wrapper.writeFloat(part);
        }
        wrapper.writeFloat(data.scale);
        for (float part : data.end) {
            wrapper.writeFloat(part);
        }
    }
}

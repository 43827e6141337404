// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.type;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data.ParticleData;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources.ResourceLocation;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.mappings.TypesBuilderData;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * A particle type defined in a {@link it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.mappings.TypesBuilder}.
 */
public class StaticParticleType implements ParticleType {

    private final TypesBuilderData data;
    private final Function<PacketWrapper<?>, ParticleData> reader;
    private final BiConsumer<PacketWrapper<?>, ParticleData> writer;

    public StaticParticleType(TypesBuilderData data, Function<PacketWrapper<?>, ParticleData> reader,
                              BiConsumer<PacketWrapper<?>, ParticleData> writer) {
        this.data = data;
        this.reader = reader;
        this.writer = writer;
    }

    @Override
    public ResourceLocation getName() {
        return data.getName();
    }

    @Override
    public int getId(ClientVersion version) {
        return data.getData()[data.getBuilder().getDataIndex(version)];
    }

    @Override
    public Function<PacketWrapper<?>, ParticleData> readDataFunction() {
        return reader;
    }

    @Override
    public BiConsumer<PacketWrapper<?>, ParticleData> writeDataFunction() {
        return writer;
    }
}

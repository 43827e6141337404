// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources.ResourceLocation;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.Vector3i;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * The data of the vibration particle as sent from 1.17 to 1.20.4: before 1.19 the origin (three doubles);
 * then the destination, a position source named by its type (a block position, or an entity id and, from
 * 1.19, the entity's eye height); then the travel time in ticks.
 */
public class ParticleVibrationData extends ParticleData {

    private static final ResourceLocation BLOCK = ResourceLocation.minecraft("block");
    private static final ResourceLocation ENTITY = ResourceLocation.minecraft("entity");

    private final double[] origin;
    private final Vector3i blockPosition;
    private final int entityId;
    private final float entityEyeHeight;
    private final int ticks;

    /** The origin is null from 1.19 on; the block position is null for an entity destination. */
    public ParticleVibrationData(double[] origin, Vector3i blockPosition, int entityId, float entityEyeHeight, int ticks) {
        this.origin = origin;
        this.blockPosition = blockPosition;
        this.entityId = entityId;
        this.entityEyeHeight = entityEyeHeight;
        this.ticks = ticks;
    }

    public static ParticleVibrationData read(PacketWrapper<?> wrapper) {
        boolean withOrigin = wrapper.getServerVersion().isOlderThan(ServerVersion.V_1_19);
        double[] origin = withOrigin ? new double[] {wrapper.readDouble(), wrapper.readDouble(), wrapper.readDouble()} : null;
        ResourceLocation type = wrapper.readIdentifier();
        Vector3i blockPosition = null;
        int entityId = 0;
        float entityEyeHeight = 0;
        if (BLOCK.equals(type)) {
            blockPosition = wrapper.readBlockPosition();
        } else if (ENTITY.equals(type)) {
            entityId = wrapper.readVarInt();
            if (!withOrigin) {
                entityEyeHeight = wrapper.readFloat();
            }
        } else {
            throw new IllegalStateException("Unknown vibration position source " + type);
        }
        return new ParticleVibrationData(origin, blockPosition, entityId, entityEyeHeight, wrapper.readVarInt());
    }

    public static void write(PacketWrapper<?> wrapper, ParticleVibrationData data) {
        boolean withOrigin = wrapper.getServerVersion().isOlderThan(ServerVersion.V_1_19);
        if (withOrigin) {
            for (int i = 0; i < 3; i++) {
                wrapper.writeDouble(data.origin != null ? data.origin[i] : 0);
            }
        }
        if (data.blockPosition != null) {
            wrapper.writeIdentifier(BLOCK);
            wrapper.writeBlockPosition(data.blockPosition);
        } else {
            wrapper.writeIdentifier(ENTITY);
            wrapper.writeVarInt(data.entityId);
            if (!withOrigin) {
                wrapper.writeFloat(data.entityEyeHeight);
            }
        }
        wrapper.writeVarInt(data.ticks);
    }
}

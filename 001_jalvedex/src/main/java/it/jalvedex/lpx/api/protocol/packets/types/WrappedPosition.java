package it.jalvedex.lpx.api.protocol.packets.types;

import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;

/**
 * A movement packet: on-ground state, and position and rotation where the packet has them
 * (zero where it has not).
 */
public class WrappedPosition extends WrappedPacket {
    private final boolean onGround;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public WrappedPosition(Object packet, boolean onGround) {
        this(packet, onGround, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F);
    }

    public WrappedPosition(Object packet, boolean onGround, double x, double y, double z) {
        this(packet, onGround, x, y, z, 0.0F, 0.0F);
    }

    public WrappedPosition(Object packet, boolean onGround, float yaw, float pitch) {
        this(packet, onGround, 0.0D, 0.0D, 0.0D, yaw, pitch);
    }

    public WrappedPosition(Object packet, boolean onGround, double x, double y, double z, float yaw, float pitch) {
        super(packet);
        this.onGround = onGround;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }
}

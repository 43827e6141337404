// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.Location;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * The movement packets (flying, position, rotation, position and rotation), told apart by the
 * event's packet type. Before 1.8 the position also carries the head height; from 1.21.2 on the
 * ground flag is a bit of a flags byte.
 */
public class WrapperPlayClientPlayerFlying extends PacketWrapper<WrapperPlayClientPlayerFlying> {

    // Flow marker the obfuscated lib classes read (flowKeys/stateArray/branchState).
    private static String[] flowMarkers = new String[0];

    private boolean positionChanged;
    private boolean rotationChanged;
    private double x;
    private double y;
    private double stance;
    private double z;
    private float yaw;
    private float pitch;
    private boolean onGround;
    private boolean horizontalCollision;

    public WrapperPlayClientPlayerFlying(PacketReceiveEvent event) {
        super(event);
    }

    public static String[] flowKeys() {
        return flowMarkers;
    }

    public static String[] stateArray() {
        return flowMarkers;
    }

    public static String[] branchState() {
        return flowMarkers;
    }

    @Override
    public void read() {
        PacketTypeCommon type = getPacketTypeData().getPacketType();
        positionChanged = type == PacketType.Play.Client.PLAYER_POSITION
                || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
        rotationChanged = type == PacketType.Play.Client.PLAYER_ROTATION
                || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
        if (positionChanged) {
            x = readDouble();
            y = readDouble();
            if (serverVersion.isOlderThan(ServerVersion.V_1_8)) {
                stance = readDouble();
            }
            z = readDouble();
        }
        if (rotationChanged) {
            yaw = readFloat();
            pitch = readFloat();
        }
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_21_2)) {
            int flags = readUnsignedByte();
            onGround = (flags & 1) != 0;
            horizontalCollision = (flags & 2) != 0;
        } else {
            onGround = readBoolean();
        }
    }

    @Override
    public void write() {
        if (positionChanged) {
            writeDouble(x);
            writeDouble(y);
            if (serverVersion.isOlderThan(ServerVersion.V_1_8)) {
                writeDouble(stance);
            }
            writeDouble(z);
        }
        if (rotationChanged) {
            writeFloat(yaw);
            writeFloat(pitch);
        }
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_21_2)) {
            writeByte((onGround ? 1 : 0) | (horizontalCollision ? 2 : 0));
        } else {
            writeBoolean(onGround);
        }
    }

    public boolean hasPositionChanged() {
        return positionChanged;
    }

    public boolean hasRotationChanged() {
        return rotationChanged;
    }

    /** The position (zero when not sent) and the facing (zero when not sent). */
    public Location getLocation() {
        return new Location(x, y, z, yaw, pitch);
    }
}

// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.Vector3i;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * A player starts, stops or finishes digging, or drops or swaps items: the action, the block and
 * its face, and from 1.19 on a sequence number.
 */
public class WrapperPlayClientPlayerDigging extends PacketWrapper<WrapperPlayClientPlayerDigging> {

    private int action;
    private Vector3i blockPosition;
    private int face;
    private int sequence;

    public WrapperPlayClientPlayerDigging(PacketReceiveEvent event) {
        super(event);
    }

    @Override
    public void read() {
        action = serverVersion.isNewerThanOrEquals(ServerVersion.V_1_9) ? readVarInt() : readUnsignedByte();
        if (serverVersion.isOlderThan(ServerVersion.V_1_8)) {
            blockPosition = new Vector3i(readInt(), readUnsignedByte(), readInt());
        } else {
            blockPosition = readBlockPosition();
        }
        face = readUnsignedByte();
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_19)) {
            sequence = readVarInt();
        }
    }

    @Override
    public void write() {
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_9)) {
            writeVarInt(action);
        } else {
            writeByte(action);
        }
        if (serverVersion.isOlderThan(ServerVersion.V_1_8)) {
            writeInt(blockPosition.x);
            writeByte(blockPosition.y);
            writeInt(blockPosition.z);
        } else {
            writeBlockPosition(blockPosition);
        }
        writeByte(face);
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_19)) {
            writeVarInt(sequence);
        }
    }

    /** The action; its ordinal is the id sent on the wire. */
    public DiggingAction getAction() {
        return DiggingAction.values()[action];
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    /** What the player does, in wire order. */
    public enum DiggingAction {
        START_DIGGING, CANCELLED_DIGGING, FINISHED_DIGGING, DROP_ITEM_STACK, DROP_ITEM, RELEASE_USE_ITEM, SWAP_ITEM_WITH_OFFHAND
    }
}

// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.Vector3i;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * A player uses an item on a block. Up to 1.8 it carries the held item and the cursor as bytes;
 * 1.9 adds the hand; 1.11 sends the cursor as floats; 1.14 puts the hand first and adds the
 * inside-block flag; 1.19 adds the sequence and 1.21.2 the world border flag.
 */
public class WrapperPlayClientPlayerBlockPlacement extends PacketWrapper<WrapperPlayClientPlayerBlockPlacement> {

    private Vector3i blockPosition;
    private int face;
    private int hand;
    private ItemStack itemStack;
    private float cursorX;
    private float cursorY;
    private float cursorZ;
    private boolean insideBlock;
    private boolean worldBorderHit;
    private int sequence;

    public WrapperPlayClientPlayerBlockPlacement(PacketReceiveEvent event) {
        super(event);
    }

    @Override
    public void read() {
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_14)) {
            hand = readVarInt();
            blockPosition = readBlockPosition();
            face = readVarInt();
            cursorX = readFloat();
            cursorY = readFloat();
            cursorZ = readFloat();
            insideBlock = readBoolean();
            if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_21_2)) {
                worldBorderHit = readBoolean();
            }
            if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_19)) {
                sequence = readVarInt();
            }
            return;
        }
        if (serverVersion.isOlderThan(ServerVersion.V_1_8)) {
            blockPosition = new Vector3i(readInt(), readUnsignedByte(), readInt());
        } else {
            blockPosition = readBlockPosition();
        }
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_9)) {
            face = readVarInt();
            hand = readVarInt();
        } else {
            face = readUnsignedByte();
            itemStack = readItemStack();
        }
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_11)) {
            cursorX = readFloat();
            cursorY = readFloat();
            cursorZ = readFloat();
        } else {
            cursorX = readUnsignedByte() / 16f;
            cursorY = readUnsignedByte() / 16f;
            cursorZ = readUnsignedByte() / 16f;
        }
    }

    @Override
    public void write() {
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_14)) {
            writeVarInt(hand);
            writeBlockPosition(blockPosition);
            writeVarInt(face);
            writeFloat(cursorX);
            writeFloat(cursorY);
            writeFloat(cursorZ);
            writeBoolean(insideBlock);
            if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_21_2)) {
                writeBoolean(worldBorderHit);
            }
            if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_19)) {
                writeVarInt(sequence);
            }
            return;
        }
        if (serverVersion.isOlderThan(ServerVersion.V_1_8)) {
            writeInt(blockPosition.x);
            writeByte(blockPosition.y);
            writeInt(blockPosition.z);
        } else {
            writeBlockPosition(blockPosition);
        }
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_9)) {
            writeVarInt(face);
            writeVarInt(hand);
        } else {
            writeByte(face);
            writeItemStack(itemStack);
        }
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_11)) {
            writeFloat(cursorX);
            writeFloat(cursorY);
            writeFloat(cursorZ);
        } else {
            writeByte((int) (cursorX * 16f));
            writeByte((int) (cursorY * 16f));
            writeByte((int) (cursorZ * 16f));
        }
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }
}

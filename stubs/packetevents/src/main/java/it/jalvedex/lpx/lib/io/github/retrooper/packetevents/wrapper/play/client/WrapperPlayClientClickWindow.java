// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client;

import io.netty.buffer.ByteBuf;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A click in an open container. From 1.21.5 on the client sends only hashes of the items; those
 * are kept as read and not decoded, and the carried item is then empty.
 */
public class WrapperPlayClientClickWindow extends PacketWrapper<WrapperPlayClientClickWindow> {

    private int windowId;
    private int stateId;
    private int slot;
    private int button;
    private int actionNumber;
    private WindowClickType windowClickType;
    private Map<Integer, ItemStack> slots;
    private ItemStack carriedItemStack;
    private byte[] hashedItems;

    public WrapperPlayClientClickWindow(PacketReceiveEvent event) {
        super(event);
    }

    @Override
    public void read() {
        windowId = serverVersion.isNewerThanOrEquals(ServerVersion.V_1_21_2) ? readVarInt() : readUnsignedByte();
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_17_1)) {
            stateId = readVarInt();
        }
        slot = readShort();
        button = readByte();
        if (serverVersion.isOlderThan(ServerVersion.V_1_17)) {
            actionNumber = readShort();
        }
        int mode = serverVersion.isNewerThanOrEquals(ServerVersion.V_1_9) ? readVarInt() : readByte();
        windowClickType = WindowClickType.getById(mode);
        slots = new LinkedHashMap<>();
        carriedItemStack = ItemStack.EMPTY;
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_21_5)) {
            hashedItems = readRemainingBytes();
            return;
        }
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_17)) {
            int count = readVarInt();
            for (int i = 0; i < count && readable(); i++) {
                int changedSlot = readShort();
                slots.put(changedSlot, readItemStack());
            }
        }
        // An item whose components could not be decoded takes the rest of the packet
        if (readable()) {
            carriedItemStack = readItemStack();
        }
    }

    private boolean readable() {
        return ((ByteBuf) buffer).isReadable();
    }

    @Override
    public void write() {
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_21_2)) {
            writeVarInt(windowId);
        } else {
            writeByte(windowId);
        }
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_17_1)) {
            writeVarInt(stateId);
        }
        writeShort(slot);
        writeByte(button);
        if (serverVersion.isOlderThan(ServerVersion.V_1_17)) {
            writeShort(actionNumber);
        }
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_9)) {
            writeVarInt(windowClickType.getId());
        } else {
            writeByte(windowClickType.getId());
        }
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_21_5)) {
            writeBytes(hashedItems);
            return;
        }
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_17)) {
            writeVarInt(slots.size());
            for (Map.Entry<Integer, ItemStack> entry : slots.entrySet()) {
                writeShort(entry.getKey());
                writeItemStack(entry.getValue());
            }
        }
        writeItemStack(carriedItemStack);
    }

    public int getSlot() {
        return slot;
    }

    public WindowClickType getWindowClickType() {
        return windowClickType;
    }

    /** The click modes, by their id on the wire. */
    public enum WindowClickType {
        PICKUP,
        QUICK_MOVE,
        SWAP,
        CLONE,
        THROW,
        QUICK_CRAFT,
        PICKUP_ALL,
        UNKNOWN;

        public int getId() {
            return this == UNKNOWN ? -1 : ordinal();
        }

        public static WindowClickType getById(int id) {
            return id >= 0 && id < UNKNOWN.ordinal() ? values()[id] : UNKNOWN;
        }
    }
}

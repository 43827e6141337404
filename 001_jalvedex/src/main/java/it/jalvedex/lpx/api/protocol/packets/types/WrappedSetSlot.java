package it.jalvedex.lpx.api.protocol.packets.types;

import java.util.Map;

import org.bukkit.inventory.ItemStack;

/**
 * A creative inventory slot set by the client.
 */
public class WrappedSetSlot extends WrappedItemPacket {
    private final int slot;

    public WrappedSetSlot(Object packet, int slot, ItemStack itemStack, Map nbt) {
        super(packet, itemStack, nbt);
        this.slot = slot;
    }
}

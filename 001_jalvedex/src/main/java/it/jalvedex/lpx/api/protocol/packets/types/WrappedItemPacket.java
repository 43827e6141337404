package it.jalvedex.lpx.api.protocol.packets.types;

import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;

import java.util.Map;

import org.bukkit.inventory.ItemStack;

/**
 * A wrapped packet that carries an item, with the item's NBT entries.
 */
public abstract class WrappedItemPacket extends WrappedPacket {
    private final ItemStack itemStack;
    private final Map nbt;

    protected WrappedItemPacket(Object packet, ItemStack itemStack, Map nbt) {
        super(packet);
        this.itemStack = itemStack;
        this.nbt = nbt;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}

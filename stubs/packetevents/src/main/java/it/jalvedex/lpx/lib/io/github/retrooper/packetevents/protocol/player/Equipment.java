// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;

/**
 * One equipped item: its slot and stack.
 */
public class Equipment {

    private final EquipmentSlot slot;
    private final ItemStack item;

    public Equipment(EquipmentSlot slot, ItemStack item) {
        this.slot = slot;
        this.item = item;
    }

    public EquipmentSlot getSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return item;
    }
}

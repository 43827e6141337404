// Stand-in for the Minecraft server's internals (host, 1.17 to 1.19 R3, one class for all): only what the plugin calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.inventory.InventoryClickType;
import net.minecraft.world.item.ItemStack;

public class PacketPlayInWindowClick {

    private final int slot;
    private final ItemStack itemStack;
    private final InventoryClickType clickType;

    public PacketPlayInWindowClick(int slot, ItemStack itemStack, InventoryClickType clickType) {
        this.slot = slot;
        this.itemStack = itemStack;
        this.clickType = clickType;
    }

    public int c() {
        return slot;
    }

    public ItemStack e() {
        return itemStack;
    }

    public InventoryClickType g() {
        return clickType;
    }
}

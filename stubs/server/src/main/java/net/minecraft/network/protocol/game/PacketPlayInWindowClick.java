// Stand-in for the Minecraft server's internals (host, 1.17 to 1.19 R3, one class for all): only what the plugin calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.inventory.InventoryClickType;
import net.minecraft.world.item.ItemStack;

public class PacketPlayInWindowClick {

    private int slot;
    private ItemStack itemStack;
    private InventoryClickType clickType;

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

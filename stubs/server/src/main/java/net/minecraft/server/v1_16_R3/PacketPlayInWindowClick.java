// Stand-in for the Minecraft server's internals (host, 1.16 R3): only what the plugin calls.
package net.minecraft.server.v1_16_R3;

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

    public ItemStack f() {
        return itemStack;
    }

    public InventoryClickType g() {
        return clickType;
    }
}

// Stand-in for the Minecraft server's internals (host, 1.15 R1): only what the plugin calls.
package net.minecraft.server.v1_15_R1;

public class PacketPlayInWindowClick {

    private int slot;
    private ItemStack itemStack;
    private InventoryClickType clickType;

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

// Stand-in for the Minecraft server's internals (host, 1.16 R3): only what the plugin calls.
package net.minecraft.server.v1_16_R3;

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

// Stand-in for the Minecraft server's internals (host, 1.12 R1): only what the plugin calls.
package net.minecraft.server.v1_12_R1;

public class PacketPlayInWindowClick {

    private int slot;
    private ItemStack itemStack;
    private InventoryClickType clickType;

    public int b() {
        return slot;
    }

    public ItemStack e() {
        return itemStack;
    }

    public InventoryClickType f() {
        return clickType;
    }
}

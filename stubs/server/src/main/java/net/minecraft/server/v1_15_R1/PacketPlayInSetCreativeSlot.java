// Stand-in for the Minecraft server's internals (host, 1.15 R1): only what the plugin calls.
package net.minecraft.server.v1_15_R1;

public class PacketPlayInSetCreativeSlot {

    private final int slot;
    private final ItemStack itemStack;

    public PacketPlayInSetCreativeSlot(int slot, ItemStack itemStack) {
        this.slot = slot;
        this.itemStack = itemStack;
    }

    public int b() {
        return slot;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}

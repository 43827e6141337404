// Stand-in for the Minecraft server's internals (host, 1.16 R3): only what the plugin calls.
package net.minecraft.server.v1_16_R3;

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

// Stand-in for the Minecraft server's internals (host, 1.12 R1): only what the plugin calls.
package net.minecraft.server.v1_12_R1;

public class PacketPlayInSetCreativeSlot {

    private int slot;
    private ItemStack itemStack;

    public int a() {
        return slot;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}

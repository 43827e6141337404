// Stand-in for the Minecraft server's internals (host, 1.16 R3): only what the plugin calls.
package net.minecraft.server.v1_16_R3;

public class PacketPlayInSetCreativeSlot {

    private int slot;
    private ItemStack itemStack;

    public int b() {
        return slot;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}

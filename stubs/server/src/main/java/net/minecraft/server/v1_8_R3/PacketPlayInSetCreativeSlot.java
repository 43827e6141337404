// Stand-in for the Minecraft server's internals (host, 1.8 R3): only what the plugin calls.
package net.minecraft.server.v1_8_R3;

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

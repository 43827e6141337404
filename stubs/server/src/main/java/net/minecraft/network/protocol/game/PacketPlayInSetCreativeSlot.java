// Stand-in for the Minecraft server's internals (host, 1.17 to 1.19 R3, one class for all): only what the plugin calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.ItemStack;

public class PacketPlayInSetCreativeSlot {

    private int slot;
    private ItemStack itemStack;

    // The slot getter is named b() in 1.18 R2 to 1.19 R2, a() in 1.19 R3.
    public int a() {
        return slot;
    }

    public int b() {
        return slot;
    }

    public ItemStack c() {
        return itemStack;
    }
}

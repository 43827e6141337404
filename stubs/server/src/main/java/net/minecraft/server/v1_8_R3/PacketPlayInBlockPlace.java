// Stand-in for the Minecraft server's internals (host, 1.8 R3): only what the plugin calls.
package net.minecraft.server.v1_8_R3;

public class PacketPlayInBlockPlace {

    private BlockPosition position;
    private ItemStack itemStack;

    public BlockPosition a() {
        return position;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}

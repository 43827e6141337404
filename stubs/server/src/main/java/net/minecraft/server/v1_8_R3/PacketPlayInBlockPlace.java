// Stand-in for the Minecraft server's internals (host, 1.8 R3): only what the plugin calls.
package net.minecraft.server.v1_8_R3;

public class PacketPlayInBlockPlace {

    private final BlockPosition position;
    private final ItemStack itemStack;

    public PacketPlayInBlockPlace(BlockPosition position, ItemStack itemStack) {
        this.position = position;
        this.itemStack = itemStack;
    }

    public BlockPosition a() {
        return position;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}

// Stand-in for the Minecraft server's internals (host, 1.15 R1): only what the plugin calls.
package net.minecraft.server.v1_15_R1;

public class ItemStack {

    private final int count;
    private final NBTTagCompound tag;

    public ItemStack(int count, NBTTagCompound tag) {
        this.count = count;
        this.tag = tag;
    }

    public int getCount() {
        return count;
    }

    public NBTTagCompound getTag() {
        return tag;
    }
}

// Stand-in for the Minecraft server's internals (host, 1.15 R1): only what the plugin calls.
package net.minecraft.server.v1_15_R1;

public class ItemStack {

    private int count;
    private NBTTagCompound tag;

    public int getCount() {
        return count;
    }

    public NBTTagCompound getTag() {
        return tag;
    }
}

// Stand-in for the Minecraft server's internals (host, 1.17 to 1.19 R3, one class for all): only what the plugin calls.
package net.minecraft.world.item;

import net.minecraft.nbt.NBTTagCompound;

public class ItemStack {

    private final int id;
    private final int count;
    private final NBTTagCompound tag;

    public ItemStack(int id, int count, NBTTagCompound tag) {
        this.id = id;
        this.count = count;
        this.tag = tag;
    }

    public int getCount() {
        return count;
    }

    // The tag getter is named t() in 1.18 R2, u() in 1.19 R1 to R3.
    public NBTTagCompound t() {
        return tag;
    }

    public NBTTagCompound u() {
        return tag;
    }
}

// Stand-in for the Minecraft server's internals (host, 1.12 R1): only what the plugin calls.
package net.minecraft.server.v1_12_R1;

public class ItemStack {

    // The empty stack.
    public static final ItemStack a = new ItemStack(null, 0, 0);

    private final Item item;
    private final int count;
    private final int damage;
    private NBTTagCompound tag;

    public ItemStack(Item item, int count, int damage) {
        this.item = item;
        this.count = count;
        this.damage = damage;
    }

    public int getCount() {
        return count;
    }

    public NBTTagCompound getTag() {
        return tag;
    }

    public void setTag(NBTTagCompound tag) {
        this.tag = tag;
    }
}

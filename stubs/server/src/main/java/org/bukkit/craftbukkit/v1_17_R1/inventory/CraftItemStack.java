// Stand-in for CraftBukkit, the Minecraft server's API implementation (host): only what the plugin calls.
package org.bukkit.craftbukkit.v1_17_R1.inventory;

import org.bukkit.inventory.ItemStack;

public class CraftItemStack {

    // The stand-in host has no item registry, so the copy carries the amount but no type.
    public static ItemStack asBukkitCopy(net.minecraft.world.item.ItemStack original) {
        if (original == null) {
            return null;
        }
        return new ItemStack(null, original.getCount());
    }
}

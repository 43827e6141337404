// Stand-in for CraftBukkit, the Minecraft server's API implementation (host): only what the plugin calls.
package org.bukkit.craftbukkit.v1_12_R1.inventory;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class CraftItemStack {

    // The stand-in host has no item registry, so the copy carries the amount but no type.
    public static ItemStack asBukkitCopy(net.minecraft.server.v1_12_R1.ItemStack original) {
        if (original == null) {
            return null;
        }
        return new ItemStack(null, original.getCount());
    }

    public static ItemMeta getItemMeta(net.minecraft.server.v1_12_R1.ItemStack item) {
        ItemStack copy = asBukkitCopy(item);
        return copy == null ? null : copy.getItemMeta();
    }

    // The stand-in keeps the item's tag as it is: a meta read from an item and set back changes nothing.
    public static boolean setItemMeta(net.minecraft.server.v1_12_R1.ItemStack item, ItemMeta itemMeta) {
        return true;
    }
}

// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    void setItem(int index, ItemStack item);

    InventoryType getType();

    int getSize();
}

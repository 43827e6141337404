// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/**
 * The inventory that the stand-in server creates: a fixed number of slots, a holder and a title.
 */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final ItemStack[] items;
    private final String title;

    public StandInInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public int getSize() {
        return items.length;
    }
}

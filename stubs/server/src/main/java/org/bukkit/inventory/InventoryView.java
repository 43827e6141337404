// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * What a player sees while an inventory is open: the opened (top) and the player's own (bottom) inventory.
 */
public abstract class InventoryView {

    public abstract Inventory getTopInventory();

    public abstract Inventory getBottomInventory();

    /**
     * The one who sees this view.
     */
    public abstract HumanEntity getPlayer();

    public InventoryType getType() {
        return getTopInventory().getType();
    }

    /** The slots of the top and bottom inventories together. */
    public int countSlots() {
        return getTopInventory().getSize() + getBottomInventory().getSize();
    }
}

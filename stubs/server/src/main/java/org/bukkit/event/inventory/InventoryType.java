// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.event.inventory;

/**
 * Inventory kinds with their default size.
 */
public enum InventoryType {
    CHEST(27),
    DISPENSER(9),
    DROPPER(9),
    FURNACE(3),
    WORKBENCH(10),
    CRAFTING(5),
    ENCHANTING(2),
    BREWING(4),
    PLAYER(36),
    ENDER_CHEST(27),
    ANVIL(3),
    BEACON(1),
    HOPPER(5);

    private final int size;

    InventoryType(int defaultSize) {
        this.size = defaultSize;
    }

    public int getDefaultSize() {
        return size;
    }
}

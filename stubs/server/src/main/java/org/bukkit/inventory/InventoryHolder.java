// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.inventory;

/**
 * Something that owns an inventory (a player, a chest's block state).
 */
public interface InventoryHolder {
}

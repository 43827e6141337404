// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.entity;

/**
 * An entity with an inventory view: the one who clicks in or closes an inventory.
 */
public interface HumanEntity extends Entity {
}

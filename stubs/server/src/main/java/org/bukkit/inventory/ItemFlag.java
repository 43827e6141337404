// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS,
    HIDE_ATTRIBUTES
}

// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit;

public enum Material {
    ARROW,
    BARRIER,
    BOOK,
    NETHER_STAR,
    POWERED_RAIL,
    RAILS,
    WATER_BUCKET
}

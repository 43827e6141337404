// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.block;

public enum BlockFace {
    NORTH,
    EAST,
    SOUTH,
    WEST,
    UP,
    DOWN
}

// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.entity;

public interface Arrow extends Entity {
}

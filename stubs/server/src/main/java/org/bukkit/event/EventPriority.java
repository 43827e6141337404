// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.event;

/**
 * Handler order: LOWEST runs first, MONITOR last.
 */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}

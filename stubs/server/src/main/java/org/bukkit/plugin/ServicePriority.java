// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}

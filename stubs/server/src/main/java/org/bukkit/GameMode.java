// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}

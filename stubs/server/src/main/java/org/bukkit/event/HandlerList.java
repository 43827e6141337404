// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.event;

/**
 * The per-event-class handler list that custom events return from getHandlers. The stand-in's
 * PluginManager keeps its own handler registry, so this holds nothing.
 */
public class HandlerList {
    public HandlerList() {
    }
}

// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.event;

/**
 * Base of all events handed to PluginManager.callEvent.
 */
public abstract class Event {

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}

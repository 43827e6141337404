// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.event.player;

import java.util.Collection;

import org.bukkit.entity.Player;

/**
 * Sent with the list of commands a player may tab-complete; listeners may remove names from it.
 */
public class PlayerCommandSendEvent extends PlayerEvent {
    private final Collection<String> commands;

    public PlayerCommandSendEvent(Player who, Collection<String> commands) {
        super(who);
        this.commands = commands;
    }

    public Collection<String> getCommands() {
        return commands;
    }
}

// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {

    public PlayerRespawnEvent(Player who) {
        super(who);
    }
}

/*
 * Rejects any login whose address is null, using the kick message from the configured messages.
 * Logins that have an address pass through untouched.
 */
package it.jalvedex.anticheat;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

public class LoginListener implements Listener {
    private final LpxPluginImpl manager;

    public LoginListener(LpxPluginImpl manager) {
        this.manager = manager;
    }

    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
        if (event.getAddress() == null) {
            event.setResult(PlayerLoginEvent.Result.KICK_OTHER);
            event.setKickMessage(manager.getConfigHolder(new Object[0]).getMessages(new Object[0]).getKickMessage(new Object[0]));
        }
    }
}

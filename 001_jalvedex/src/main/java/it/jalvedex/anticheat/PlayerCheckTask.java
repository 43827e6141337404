/*
 * Runs as a Bukkit task that clears check state for every registered player. It takes each
 * ProtocolPlayer from the plugin's registry, walks each CheckContainer, and sets each check's Vl
 * to 0 and its buffer to 0.0. A static active flag with Lombok accessors is shared across
 * instances.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.abstraction.Check;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.CheckContainer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.scheduler.BukkitRunnable;

public class PlayerCheckTask extends BukkitRunnable {

    private final LpxPluginImpl plugin;

    @Getter
    @Setter
    private static boolean active;

    static {
        if(isActive()) setActive(true);
    }

    public PlayerCheckTask(long seed, LpxPluginImpl plugin) {
        final boolean wasActive = isActive();
        this.plugin = plugin;

        // When TY() returns non-null, the flag keeps its value.
        if(PacketWrapper.TY() != null) return;

        // Otherwise the flag is inverted from the value read at the start of the constructor. For
        // example, false becomes true, and a second such construction sets it back to false.
        setActive(!wasActive);
    }

    @Override
    public void run() {
        Collection<ProtocolPlayer> players = this.plugin.getRegistry().getPlayers().values();

        for(ProtocolPlayer player : players) {
            Collection<CheckContainer<?>> checks = player.getChecks().values();

            for(CheckContainer<?> container : checks)
                for(Check<?> check : container) {
                    check.getOptions().setVl(0);
                    check.getOptions().setBuffer(0.0);
                }
        }
    }

    public static boolean isInactive() {
        return !isActive();
    }
}

/*
 * Clears every check of every player known to the connection's injector, setting both violation
 * level and buffer to zero. Scheduled as a Bukkit task, it makes violations count only until the
 * next run.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.abstraction.Check;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.CheckContainer;

import org.bukkit.scheduler.BukkitRunnable;

public class CheckResetTask extends BukkitRunnable {
    private final Connection injector;
    public static int flowFlag;

    public CheckResetTask(int keyHigh, int keyLow, Connection injector) {
        this.injector = injector;
    }

    @Override
    public void run() {
        // The injector's player map is read live, so players added or removed during the loop
        // depend on that map's iteration rules.
        for (ProtocolPlayer player : injector.getInjector().getPlayers().values()) {
            for (CheckContainer checks : player.getChecks().values()) {
                for (Check check : checks) {
                    check.getOptions().setVl(0);
                    check.getOptions().setBuffer(0);
                }
            }
        }
    }
}

// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.com.github.retrooper.packetevents.util.folia;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Entry point of the schedulers the plugin uses. */
public final class FoliaScheduler {

    private static final AsyncScheduler ASYNC_SCHEDULER = new AsyncScheduler();
    private static final GlobalRegionScheduler GLOBAL_REGION_SCHEDULER = new GlobalRegionScheduler();
    private static ScheduledExecutorService executor;

    private FoliaScheduler() {
    }

    public static AsyncScheduler getAsyncScheduler() {
        return ASYNC_SCHEDULER;
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return GLOBAL_REGION_SCHEDULER;
    }

    /**
     * Runs the task for an entity on the server's main thread after the delay in ticks. When the entity is
     * a player who has left by then, the retired task runs instead (when there is one).
     */
    public static void runTaskForEntity(Entity entity, Plugin plugin, Runnable task, Runnable retired, long delay) {
        Runnable run = () -> {
            if (entity instanceof Player && !((Player) entity).isOnline()) {
                if (retired != null) {
                    retired.run();
                }
            } else {
                task.run();
            }
        };
        Server server = Bukkit.getServer();
        if (server != null) {
            server.getScheduler().runTaskLater(plugin, run, delay);
        } else {
            executor().schedule(run, delay * 50L, TimeUnit.MILLISECONDS);
        }
    }

    /** The executor used when no server is running; its threads are daemons. */
    static synchronized ScheduledExecutorService executor() {
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(2, runnable -> {
                Thread thread = new Thread(runnable, "PacketEvents scheduler");
                thread.setDaemon(true);
                return thread;
            });
        }
        return executor;
    }
}

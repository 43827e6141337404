// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.com.github.retrooper.packetevents.util.folia;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks off the main thread: through the Bukkit scheduler when a server is running, else on
 * the fallback executor.
 */
public class AsyncScheduler {

    AsyncScheduler() {
    }

    /** Runs the task as soon as possible. */
    public TaskWrapper runNow(Plugin plugin, Consumer<Object> task) {
        TaskWrapper wrapper = new TaskWrapper();
        Runnable runnable = () -> task.accept(wrapper);
        Server server = Bukkit.getServer();
        if (server != null) {
            server.getScheduler().runTaskAsynchronously(plugin, runnable);
        } else {
            FoliaScheduler.executor().execute(runnable);
        }
        return wrapper;
    }

    /** Runs the task after initialDelayTicks, then every periodTicks (a tick is 50 ms). */
    public TaskWrapper runAtFixedRate(Plugin plugin, Consumer<Object> task, long initialDelayTicks, long periodTicks) {
        TaskWrapper wrapper = new TaskWrapper();
        Runnable runnable = () -> task.accept(wrapper);
        Server server = Bukkit.getServer();
        if (server != null) {
            server.getScheduler().runTaskTimerAsynchronously(plugin, runnable, initialDelayTicks, periodTicks);
        } else {
            FoliaScheduler.executor().scheduleAtFixedRate(runnable,
                    initialDelayTicks * 50L, Math.max(1L, periodTicks) * 50L, TimeUnit.MILLISECONDS);
        }
        return wrapper;
    }
}

// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.com.github.retrooper.packetevents.util.folia;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the server's main thread through the Bukkit scheduler; on the fallback executor
 * when no server is running.
 */
public class GlobalRegionScheduler {

    GlobalRegionScheduler() {
    }

    public void execute(Plugin plugin, Runnable task) {
        Server server = Bukkit.getServer();
        if (server != null) {
            server.getScheduler().runTask(plugin, task);
        } else {
            FoliaScheduler.executor().execute(task);
        }
    }
}

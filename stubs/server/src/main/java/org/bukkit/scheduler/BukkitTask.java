// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}

// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.scheduler;

/**
 * A task body that the plugin hands to the scheduler.
 */
public abstract class BukkitRunnable implements Runnable {
}

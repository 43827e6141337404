// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.scheduler;

/**
 * A task body; once handed to the stand-in scheduler it can cancel its own task.
 */
public abstract class BukkitRunnable implements Runnable {
    private volatile BukkitTask task;

    void setTask(BukkitTask task) {
        this.task = task;
    }

    public boolean isCancelled() {
        BukkitTask current = task;
        return current != null && current.isCancelled();
    }

    public void cancel() {
        BukkitTask current = task;
        if (current == null) {
            throw new IllegalStateException("Not scheduled yet");
        }
        current.cancel();
    }
}

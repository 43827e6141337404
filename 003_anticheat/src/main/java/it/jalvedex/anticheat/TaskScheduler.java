package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.scheduler.Scheduler;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Adapts the `Scheduler` interface to Bukkit's scheduler, with the plugin as the owner of every
 * task. Each interface method packs its arguments into an Object array and forwards it to a public
 * `run…` method, which unpacks them and makes the matching Bukkit call. The `BukkitTask` from
 * Bukkit is returned as a plain Object. Delays and periods are in server ticks, as Bukkit defines
 * them.
 */
public class TaskScheduler implements Scheduler {
    private final JavaPlugin plugin;
    private final BukkitScheduler bukkitScheduler;
    public static boolean flowFlag;

    /**
     * The host must be the enabled plugin, since Bukkit rejects tasks from a disabled one.
     */
    public TaskScheduler(final PacketEventsPlugin host, long id) {
        plugin = host;
        bukkitScheduler = host.getServer().getScheduler();
    }

    @Override
    public Object sync(Runnable runnable) {
        return runSync(new Object[]{runnable});
    }

    public BukkitTask runSync(Object[] p) {
        final Runnable p2 = (Runnable) p[0];
        return bukkitScheduler.runTask(plugin, p2);
    }

    @Override
    public Object async(Runnable runnable) {
        return runAsync(new Object[]{runnable});
    }

    public BukkitTask runAsync(Object[] p) {
        final Runnable p2 = (Runnable) p[0];
        return bukkitScheduler.runTaskAsynchronously(plugin, p2);
    }

    @Override
    public Object later(Runnable r, long delay) {
        return runLater(new Object[]{r, delay});
    }

    public BukkitTask runLater(Object[] p) {
        final Runnable p2 = (Runnable) p[0];
        // The delay comes in boxed as a Long from `later`; a caller passing an Integer in the
        // array gets a ClassCastException here.
        final long p3 = (long) p[1];
        return bukkitScheduler.runTaskLater(plugin, p2, p3);
    }

    @Override
    public Object laterAsync(Runnable r, long delay) {
        return runLaterAsync(new Object[]{r, delay});
    }

    public BukkitTask runLaterAsync(Object[] p) {
        final Runnable p2 = (Runnable) p[0];
        final long p3 = (long) p[1];
        return bukkitScheduler.runTaskLaterAsynchronously(plugin, p2, p3);
    }

    @Override
    public Object timer(Runnable r, long delay, long period) {
        return runTimer(new Object[]{r, delay, period});
    }

    /**
     * Index 1 holds the first delay and index 2 the repeat period; a period of 20 repeats about
     * once per second at normal tick rate.
     */
    public BukkitTask runTimer(Object[] p) {
        final Runnable p2 = (Runnable) p[0];
        final long p3 = (long) p[1];
        final long p5 = (long) p[2];
        return bukkitScheduler.runTaskTimer(plugin, p2, p3, p5);
    }

    @Override
    public Object timerAsync(Runnable r, long delay, long period) {
        return runTimerAsync(new Object[]{r, delay, period});
    }

    public BukkitTask runTimerAsync(Object[] p) {
        final Runnable p2 = (Runnable) p[0];
        final long p3 = (long) p[1];
        final long p5 = (long) p[2];
        return bukkitScheduler.runTaskTimerAsynchronously(plugin, p2, p3, p5);
    }

    /**
     * Counts a task as existing while it is queued or currently running, so a finished task or an
     * unknown id gives false.
     */
    @Override
    public boolean exists(int taskId) {
        return bukkitScheduler.isCurrentlyRunning(taskId) || bukkitScheduler.isQueued(taskId);
    }

    @Override
    public void cancel(int taskId) {
        bukkitScheduler.cancelTask(taskId);
    }
}

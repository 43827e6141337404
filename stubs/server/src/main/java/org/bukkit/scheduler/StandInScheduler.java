// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * The stand-in server's scheduler. Synchronous tasks run one after another on a single "server
 * thread", asynchronous ones on a small pool; a tick is 50 ms.
 */
public class StandInScheduler implements BukkitScheduler {
    private static final long TICK_MILLIS = 50L;

    private final ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor(
            threads("Server thread"));
    private final ScheduledExecutorService asyncPool = Executors.newScheduledThreadPool(4,
            threads("Scheduler Thread"));
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    private static ThreadFactory threads(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + " - " + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0L, -1L);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0L, -1L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1L);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period == 0L ? 1L : period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, period == 0L ? 1L : period);
    }

    @Override
    public boolean isCurrentlyRunning(int taskId) {
        Task task = tasks.get(taskId);
        return task != null && task.running.get() > 0;
    }

    @Override
    public boolean isQueued(int taskId) {
        Task task = tasks.get(taskId);
        return task != null && !task.cancelled && (task.period > 0 || task.running.get() == 0);
    }

    @Override
    public void cancelTask(int taskId) {
        Task task = tasks.get(taskId);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Cancels every task of the plugin (done when it is disabled).
     */
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks.values()) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    /**
     * Stops both threads; queued tasks are dropped.
     */
    public void shutdown() {
        serverThread.shutdownNow();
        asyncPool.shutdownNow();
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        if (plugin == null || runnable == null) {
            throw new IllegalArgumentException("plugin and task must not be null");
        }
        Task task = new Task(nextId.getAndIncrement(), plugin, runnable, period);
        tasks.put(task.id, task);
        ScheduledExecutorService executor = sync ? serverThread : asyncPool;
        long delayMillis = Math.max(0L, delay) * TICK_MILLIS;
        if (period > 0) {
            task.future = executor.scheduleAtFixedRate(task, delayMillis, period * TICK_MILLIS, TimeUnit.MILLISECONDS);
        } else {
            task.future = executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
        }
        if (task.cancelled) {
            task.future.cancel(false);
        }
        return task;
    }

    private final class Task implements BukkitTask, Runnable {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        final AtomicInteger running = new AtomicInteger();
        volatile boolean cancelled;
        volatile ScheduledFuture<?> future;

        Task(int id, Plugin plugin, Runnable runnable, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            running.incrementAndGet();
            try {
                runnable.run();
            } catch (Throwable thrown) {
                Logger logger = plugin.getLogger() != null ? plugin.getLogger() : Logger.getLogger("Scheduler");
                logger.log(Level.WARNING, plugin.getName() + "'s task " + id + " threw", thrown);
            } finally {
                running.decrementAndGet();
                if (period <= 0) {
                    tasks.remove(id);
                }
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
            ScheduledFuture<?> current = future;
            if (current != null) {
                current.cancel(false);
            }
        }
    }
}

// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.com.github.retrooper.packetevents.util.folia;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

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

// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.com.github.retrooper.packetevents.util.folia;

import java.util.concurrent.Future;

/** Handle of a scheduled task, handed to the task itself; a cancelled task does not run again. */
public class TaskWrapper {

    private volatile boolean cancelled;
    private volatile Future<?> future;

    boolean isCancelled() {
        return cancelled;
    }

    void setFuture(Future<?> future) {
        this.future = future;
        if (cancelled) {
            future.cancel(false);
        }
    }
}

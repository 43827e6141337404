package it.jalvedex.lpx.api.scheduler;

/**
 * Runs tasks on the server's scheduler.
 */
public interface Scheduler {
    Object sync(Runnable runnable);

    Object async(Runnable runnable);

    Object later(Runnable runnable, long delay);

    Object laterAsync(Runnable runnable, long delay);

    Object timer(Runnable runnable, long delay, long period);

    Object timerAsync(Runnable runnable, long delay, long period);

    boolean exists(int taskId);

    void cancel(int taskId);
}

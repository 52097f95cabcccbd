// Stand-in for the Bukkit API: a scheduled task that can be cancelled.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitTask {
    private final JavaPlugin owner;
    private final Runnable runnable;
    private final long period;
    private long nextRun;
    private volatile boolean cancelled;
    private Future<?> future;

    BukkitTask(JavaPlugin owner, Runnable runnable, long nextRun, long period) {
        this.owner = owner;
        this.runnable = runnable;
        this.nextRun = nextRun;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
        if (future != null) {
            future.cancel(false);
        }
    }

    JavaPlugin owner() {
        return owner;
    }

    void setFuture(Future<?> running) {
        future = running;
    }

    /**
     * Runs the task when it is due and tells whether it stays scheduled.
     */
    boolean runIfDue(long tick) {
        if (cancelled) {
            return false;
        }
        if (tick < nextRun) {
            return true;
        }
        runnable.run();
        nextRun = tick + period;
        return period > 0 && !cancelled;
    }
}

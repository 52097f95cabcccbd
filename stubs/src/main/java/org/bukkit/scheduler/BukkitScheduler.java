// Stand-in for the Bukkit API and server: sync tasks run as the server ticks, async ones on other threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private final List<BukkitTask> syncTasks = new ArrayList<>();
    private final List<Future<?>> asyncWork = new ArrayList<>();
    private final ExecutorService asyncExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async worker");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0L, 0L);
    }

    /**
     * A delay of 0 runs on the next tick, as on a server; a period of 0 runs once.
     */
    public synchronized BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        requireEnabled(plugin);
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1L, delay), Math.max(0L, period));
        syncTasks.add(scheduled);
        return scheduled;
    }

    public synchronized BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        requireEnabled(plugin);
        BukkitTask scheduled = new BukkitTask(plugin, task, 0L, 0L);
        Future<?> future = asyncExecutor.submit(task);
        scheduled.setFuture(future);
        asyncWork.add(future);
        return scheduled;
    }

    public synchronized long getCurrentTick() {
        return currentTick;
    }

    /**
     * Advances one server tick and runs the sync tasks due in it, on the calling thread.
     */
    public void tick() {
        List<BukkitTask> due;
        long tick;
        synchronized (this) {
            tick = ++currentTick;
            due = new ArrayList<>(syncTasks);
        }
        for (BukkitTask task : due) {
            // A throwing task ends this tick here; Bukkit logs it and runs the rest.
            if (!task.runIfDue(tick)) {
                synchronized (this) {
                    syncTasks.remove(task);
                }
            }
        }
    }

    /**
     * Waits until every async task started so far, and any started by those, has finished.
     */
    public void awaitAsyncTasks() throws Exception {
        while (true) {
            List<Future<?>> pending;
            synchronized (this) {
                asyncWork.removeIf(Future::isDone);
                pending = new ArrayList<>(asyncWork);
            }
            if (pending.isEmpty()) {
                return;
            }
            for (Future<?> future : pending) {
                future.get(30, TimeUnit.SECONDS);
            }
        }
    }

    public synchronized void cancelTasks(JavaPlugin plugin) {
        // Async tasks are left alone here; Bukkit also cancels the plugin's async tasks that have
        // not started.
        syncTasks.removeIf(task -> task.owner() == plugin);
    }

    private static void requireEnabled(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
    }
}

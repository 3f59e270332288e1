// Stand-in for the Paper API: runs tasks on the main thread by ticks, and async tasks on a worker thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextTick;
        private volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable runnable, long delay, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.nextTick = currentTick + Math.max(0, delay);
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ConcurrentLinkedQueue<Task> fromOtherThreads = new ConcurrentLinkedQueue<>();
    private final List<Future<?>> asyncRuns = new ArrayList<>();
    private final ExecutorService async = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private volatile Thread mainThread = Thread.currentThread();
    private long currentTick;
    private int nextId = 1;

    public boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(nextId++, plugin, runnable, delay, period);
        if (isMainThread()) {
            tasks.add(task);
        } else {
            fromOtherThreads.add(task);
        }
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Zero and negative periods both become 1 here, so the task repeats every tick, while
        // Bukkit turns a period of 0 into 1 but a negative period into a single run.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    /**
     * There is no check that the plug-in is enabled, and one worker thread runs the async tasks
     * one after another, while Bukkit refuses disabled plug-ins and runs async tasks on a pool of
     * threads.
     */
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task handle = new Task(nextId++, plugin, task, 0, -1);
        asyncRuns.add(async.submit(() -> {
            if (handle.cancelled) return;
            try {
                task.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Async task failed", t);
            }
        }));
        return handle;
    }

    /**
     * This marks only tasks already in the main-thread list; tasks still queued from other threads
     * and async tasks keep running, unlike Bukkit, which cancels every task of the plug-in.
     */
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.plugin == plugin) task.cancelled = true;
        }
    }

    /** Waits for every async task started so far, so tests and the console see their results. */
    public void awaitAsync() {
        while (true) {
            List<Future<?>> pending;
            synchronized (this) {
                pending = new ArrayList<>(asyncRuns);
                asyncRuns.clear();
            }
            if (pending.isEmpty()) return;
            for (Future<?> f : pending) {
                try {
                    f.get();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Runs one server tick: every main-thread task that is due, in the order they were scheduled. */
    public void tick() {
        awaitAsync();
        Task queued;
        while ((queued = fromOtherThreads.poll()) != null) {
            queued.nextTick = Math.max(queued.nextTick, currentTick);
            tasks.add(queued);
        }
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || !task.plugin.isEnabled()) {
                tasks.remove(task);
                continue;
            }
            if (task.nextTick > currentTick) continue;
            try {
                task.runnable.run();
            } catch (Throwable t) {
                task.plugin.getLogger().log(Level.WARNING, "Task " + task.id + " failed", t);
            }
            if (task.period > 0 && !task.cancelled) {
                task.nextTick = currentTick + task.period;
            } else {
                tasks.remove(task);
            }
        }
        currentTick++;
    }

    public void shutdown() {
        tasks.clear();
        async.shutdownNow();
    }
}

// Stand-in for the Paper server API, written from the plugin's callers.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Tasks due on a tick of the main thread; async ones are handed to a thread pool when due. */
final class Scheduler implements BukkitScheduler {
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Scheduler-Async");
        thread.setDaemon(true);
        return thread;
    });
    private final StandInServer server;

    Scheduler(StandInServer server) { this.server = server; }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, true); }

    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1, true); }

    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, period, true); }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, period, false);
    }

    private Task add(Plugin plugin, Runnable runnable, long delay, long period, boolean sync) {
        // Bukkit throws IllegalPluginAccessException for a disabled plugin; this stub throws
        // IllegalStateException instead.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, server.currentTick() + Math.max(1, delay),
                period <= 0 ? -1 : period, sync);
        tasks.add(task);
        return task;
    }

    /** Runs (or hands off) every task due at this tick; called on the main thread. */
    void tick(long tick) {
        List<Task> due = new ArrayList<>();
        for (Task task : tasks) if (!task.cancelled && task.next <= tick) due.add(task);
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.period > 0) task.next = tick + task.period; else tasks.remove(task);
            if (task.sync) task.run(); else async.execute(task);
        }
        tasks.removeIf(task -> task.cancelled);
    }

    void cancelTasks(Plugin plugin) { tasks.forEach(task -> { if (task.owner == plugin) task.cancel(); }); }

    void shutdown() { async.shutdownNow(); }

    private static final class Task implements BukkitTask, Runnable {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private final boolean sync;
        private volatile long next;
        private volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable runnable, long next, long period, boolean sync) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.next = next;
            this.period = period;
            this.sync = sync;
        }

        @Override public void run() {
            try {
                runnable.run();
            } catch (Throwable error) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", error);
            }
            if (period <= 0) cancelled = true;
        }

        @Override public boolean isCancelled() { return cancelled; }

        @Override public void cancel() { cancelled = true; }
    }
}

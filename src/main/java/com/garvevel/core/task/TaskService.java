/*
 * Owns the worker thread pool and every Bukkit task scheduled through this class, and moves work
 * between the server main thread and the workers. A volatile running flag, set in start and
 * cleared first in stop, decides whether new work is still accepted. Calls made after stop are
 * handled in three ways: fire-and-forget calls are dropped silently, the future-returning calls
 * hand back an already-failed future, and only the methods that schedule Bukkit tasks are not
 * checked. Scheduled tasks are kept in a set so stop can cancel them before it drains the pool
 * within a configured timeout.
 */
package com.garvevel.core.task;

import com.garvevel.core.config.ConfigService;
import com.garvevel.core.service.Service;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Owns every {@code BukkitTask} and the worker pool.
 *
 * <p>Responsibilities:
 * <ul>
 *   <li>async work off the main thread</li>
 *   <li>the bridge back to the main thread for mutating the Bukkit API</li>
 *   <li>tracking scheduled tasks so they are cancelled on disable</li>
 * </ul>
 */
public final class TaskService implements Service {

    private final Plugin plugin;
    private final ConfigService configs;
    private final Set<BukkitTask> tracked = ConcurrentHashMap.newKeySet();

    private ExecutorService workers;
    private volatile boolean running;

    public TaskService(Plugin plugin, ConfigService configs) {
        this.plugin = plugin;
        this.configs = configs;
    }

    @Override
    public void start() {
        // The value is clamped, so a configured 0 or -3 still gives one worker thread.
        int threads = Math.max(1, configs.main().getInt("performance.worker-threads", 4));
        this.workers = Executors.newFixedThreadPool(threads, namedFactory());
        this.running = true;
    }

    private ThreadFactory namedFactory() {
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            // The counter belongs to this factory, so threads are named Worker-1, Worker-2 and so
            // on in creation order.
            Thread thread = new Thread(runnable, "GarveVel-Worker-" + counter.incrementAndGet());
            // Daemon threads do not keep the JVM alive if the pool is never shut down.
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((t, error) ->
                    plugin.getLogger().log(Level.SEVERE, "Uncaught error on " + t.getName(), error));
            return thread;
        };
    }

    // ---------------------------------------------------------------- threading

    /** Runs {@code runnable} on the main thread, now if we are already there. */
    public void sync(Runnable runnable) {
        if (Bukkit.isPrimaryThread()) {
            runnable.run();
        } else if (running) {
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }

    public void async(Runnable runnable) {
        if (running) {
            workers.execute(wrap(runnable));
        }
    }

    public <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier) {
        if (!running) return CompletableFuture.failedFuture(new IllegalStateException("TaskService is shut down"));
        // Unlike async, the supplier is not wrapped, so its exception completes the future
        // exceptionally rather than being logged here.
        return CompletableFuture.supplyAsync(supplier, workers);
    }

    public CompletableFuture<Void> runAsync(Runnable runnable) {
        if (!running) return CompletableFuture.failedFuture(new IllegalStateException("TaskService is shut down"));
        return CompletableFuture.runAsync(runnable, workers);
    }

    /** Convenience: once the future completes, hop back to the main thread to consume it. */
    public <T> CompletableFuture<T> thenSync(CompletableFuture<T> future, Consumer<T> consumer) {
        // The original future is returned rather than this derived stage, so callers see the raw
        // result or error. A failure is logged here but still reaches the caller.
        future.whenComplete((value, error) -> {
            if (error != null) {
                plugin.getLogger().log(Level.SEVERE, "Asynchronous operation failed", error);
            } else {
                // sync drops the consumer when completion happens off the main thread after stop.
                sync(wrap(() -> consumer.accept(value)));
            }
        });
        return future;
    }

    // -------------------------------------------------------------------- tasks

    public BukkitTask timer(Runnable runnable, long delayTicks, long periodTicks) {
        return track(Bukkit.getScheduler().runTaskTimer(plugin, wrap(runnable), delayTicks, periodTicks));
    }

    public BukkitTask asyncTimer(Runnable runnable, long delayTicks, long periodTicks) {
        return track(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, wrap(runnable), delayTicks, periodTicks));
    }

    public BukkitTask later(Runnable runnable, long delayTicks) {
        return track(Bukkit.getScheduler().runTaskLater(plugin, wrap(runnable), delayTicks));
    }

    private BukkitTask track(BukkitTask task) {
        // Tasks already reporting cancelled are pruned on each new registration so the set does
        // not keep growing.
        tracked.removeIf(BukkitTask::isCancelled);
        tracked.add(task);
        return task;
    }

    /** Guards scheduled tasks so one exception cannot cancel a repeating task. */
    private Runnable wrap(Runnable runnable) {
        return () -> {
            try {
                // Catching Throwable matters for timers, because a repeating Bukkit task whose run
                // throws would otherwise stop repeating.
                runnable.run();
            } catch (Throwable throwable) {
                plugin.getLogger().log(Level.SEVERE, "Scheduled task threw an exception", throwable);
            }
        };
    }

    @Override
    public void stop() {
        // The flag is cleared first so that sync, async and the future methods stop accepting work
        // while tasks are being cancelled.
        running = false;
        tracked.forEach(task -> {
            try {
                task.cancel();
            } catch (Throwable ignored) {
                // already cancelled / invalid
            }
        });
        tracked.clear();

        // workers stays null if start never ran.
        if (workers == null) return;
        // shutdown lets already queued jobs finish. shutdownNow below interrupts them only after
        // the configured timeout, 15 seconds by default.
        workers.shutdown();
        try {
            long timeout = configs.main().getLong("performance.shutdown-timeout-seconds", 15);
            if (!workers.awaitTermination(timeout, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Worker pool did not drain within the shutdown timeout; forcing termination.");
                workers.shutdownNow();
            }
        } catch (InterruptedException exception) {
            // The interrupt flag is restored for the caller before the pool is forced down.
            Thread.currentThread().interrupt();
            workers.shutdownNow();
        }
    }
}

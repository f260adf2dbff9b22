// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
    boolean isCancelled();

    void cancel();
}

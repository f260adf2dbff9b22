// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.event;

/** An event whose action a listener may stop. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}

// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events. */
public interface Listener {
}

// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.block;

/** One block of a world. */
public interface Block {
    /** Whether an entity can stand inside it. */
    boolean isPassable();
}

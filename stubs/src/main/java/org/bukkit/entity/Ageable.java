// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.entity;

/** A mob that can be a baby. */
public interface Ageable extends Mob {
    void setBaby();
}

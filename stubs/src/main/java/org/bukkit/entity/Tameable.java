// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.entity;

/** A mob a player can tame. */
public interface Tameable extends Ageable {
    void setTamed(boolean tamed);

    void setOwner(AnimalTamer owner);
}

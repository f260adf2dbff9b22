// Stand-in for the Paper server API, written from the plugin's callers.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;

/** Walks a mob towards a place. */
public interface Pathfinder {
    boolean moveTo(Location location, double speed);
}

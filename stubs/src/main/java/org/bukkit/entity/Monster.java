// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.entity;

/** A hostile mob. */
public interface Monster extends Mob {
}

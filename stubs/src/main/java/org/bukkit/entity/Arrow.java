// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.entity;

/** A shot arrow. */
public interface Arrow extends Projectile {
}

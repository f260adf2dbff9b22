// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.entity;

/** A thrown snowball. */
public interface Snowball extends Projectile {
}

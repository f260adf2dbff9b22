// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.boss;

/** The boss bar colours. */
public enum BarColor {
    BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}

// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.boss;

/** The boss bar flags. */
public enum BarFlag {
    CREATE_FOG
}

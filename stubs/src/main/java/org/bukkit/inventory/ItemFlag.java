// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.inventory;

/** Tooltip parts an item can hide. */
public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE
}

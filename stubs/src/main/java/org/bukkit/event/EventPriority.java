// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.event;

/** Order in which handlers run, first to last. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }

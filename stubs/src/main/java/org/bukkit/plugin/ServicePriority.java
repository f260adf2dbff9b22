// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.plugin;

/** Rank of a service provider; the highest one is handed out. */
public enum ServicePriority { Lowest, Low, Normal, High, Highest }

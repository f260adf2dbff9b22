// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit;

/** How a player plays. */
public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }

// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A player known to the server, online or not. */
public interface OfflinePlayer {
    UUID getUniqueId();

    /** The last known name, or null for a player never seen. */
    String getName();

    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();
}

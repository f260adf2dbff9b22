// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/** Meta of a player head: whose skin it shows. */
public interface SkullMeta extends ItemMeta {

    boolean setOwningPlayer(OfflinePlayer owner);
}

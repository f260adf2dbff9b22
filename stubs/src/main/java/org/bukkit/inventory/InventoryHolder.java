// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.inventory;

/** Something that owns an inventory. */
public interface InventoryHolder {
    Inventory getInventory();
}

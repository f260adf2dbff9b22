// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * An open window: the top inventory (raw slots 0 to size-1) above the player's own (the next 36 raw
 * slots: storage slots 9-35, then the hotbar 0-8).
 */
public interface InventoryView {

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    ItemStack getCursor();

    void setCursor(ItemStack item);

    /** The inventory a raw slot belongs to, or null outside the window. */
    default Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        int top = getTopInventory().getSize();
        if (rawSlot < top) return getTopInventory();
        return rawSlot < top + 36 ? getBottomInventory() : null;
    }

    /** The index within {@link #getInventory(int)} of a raw slot. */
    default int convertSlot(int rawSlot) {
        int top = getTopInventory().getSize();
        if (rawSlot < top) return rawSlot;
        int bottom = rawSlot - top;
        return bottom < 27 ? bottom + 9 : bottom - 27;
    }
}

// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.event.inventory;

/** What a click in an inventory does to the items. */
public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_ONE, SWAP_WITH_CURSOR,
    DROP_ONE_SLOT, MOVE_TO_OTHER_INVENTORY,
    HOTBAR_SWAP, COLLECT_TO_CURSOR, UNKNOWN
}

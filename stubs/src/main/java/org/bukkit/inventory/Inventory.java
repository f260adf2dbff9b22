// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.inventory;

import java.util.HashMap;

/** A fixed number of item slots; empty slots hold null. */
public interface Inventory extends Iterable<ItemStack> {

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /**
     * Stores the items, topping up similar stacks first, then filling empty slots. Returns what did not
     * fit, keyed by the argument's index.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    /** The slots that hold ordinary items (all slots for a chest). */
    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    int firstEmpty();

    void clear();

    InventoryHolder getHolder();
}

// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** An event about an open inventory window. */
public abstract class InventoryEvent extends Event {

    protected final InventoryView transaction;

    protected InventoryEvent(InventoryView view) {
        this.transaction = view;
    }

    /** The top inventory of the window. */
    public Inventory getInventory() {
        return transaction.getTopInventory();
    }

    public InventoryView getView() {
        return transaction;
    }
}

// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.event.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Items dragged across several slots of a window. */
public class InventoryDragEvent extends InventoryInteractEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Map<Integer, ItemStack> addedItems;

    /** The items placed, by raw slot. */
    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> slots) {
        super(view);
        this.addedItems = new LinkedHashMap<>(slots);
    }

    public Set<Integer> getRawSlots() { return Set.copyOf(addedItems.keySet()); }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}

// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.event.inventory;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Items dragged across several slots of a window. */
public class InventoryDragEvent extends InventoryInteractEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Map<Integer, ItemStack> addedItems;
    private final ItemStack oldCursor;
    private final boolean rightClick;
    private ItemStack newCursor;

    public InventoryDragEvent(InventoryView view, ItemStack newCursor, ItemStack oldCursor, boolean rightClick,
                              Map<Integer, ItemStack> slots) {
        super(view);
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.rightClick = rightClick;
        this.addedItems = new LinkedHashMap<>(slots);
    }

    /** The items placed, by raw slot. */
    public Map<Integer, ItemStack> getNewItems() { return Map.copyOf(addedItems); }

    public Set<Integer> getRawSlots() { return Set.copyOf(addedItems.keySet()); }

    /** The dragged slots as indexes within their own inventories. */
    public Set<Integer> getInventorySlots() {
        Set<Integer> slots = new LinkedHashSet<>();
        for (int raw : addedItems.keySet()) slots.add(transaction.convertSlot(raw));
        return slots;
    }

    public ItemStack getCursor() { return newCursor; }
    public void setCursor(ItemStack cursor) { newCursor = cursor; }
    public ItemStack getOldCursor() { return oldCursor == null ? null : oldCursor.clone(); }
    public boolean isRightClick() { return rightClick; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}

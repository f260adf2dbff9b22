// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click in an open window; the raw slot counts the top inventory first, then the player's. */
public class InventoryClickEvent extends InventoryInteractEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final int rawSlot;
    private final int slot;
    private final ClickType click;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        super(view);
        this.rawSlot = rawSlot;
        this.slot = rawSlot < 0 ? rawSlot : view.convertSlot(rawSlot);
        this.click = click;
        this.action = action;
    }

    public int getRawSlot() { return rawSlot; }

    /** The index within the clicked inventory. */
    public int getSlot() { return slot; }

    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    public boolean isShiftClick() { return click.isShiftClick(); }

    /** The inventory the raw slot lies in, or null for a click outside the window. */
    public Inventory getClickedInventory() {
        return transaction.getInventory(rawSlot);
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(slot);
    }

    public ItemStack getCursor() {
        return transaction.getCursor();
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}

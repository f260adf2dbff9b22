package com.garvevel.gui;

import com.garvevel.core.message.MessageService;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Base class for inventory-backed menus. A menu lays out {@link MenuItem}s
 * on a fixed slot grid (rows × 9) and delegates clicks to each item's
 * handler.
 */
public abstract class Menu implements InventoryHolder {

	protected final Player viewer;

	private final Map<Integer, MenuItem> items = new HashMap<>();
	private final int size;
	private Inventory inventory;

	protected Menu(Player viewer, int rows) {
		this.viewer = viewer;
		// Clamps rows to 1..6, so size is always 9..54: rows 0 gives 9 slots, rows 8 gives 54.
		this.size = Math.max(1, Math.min(6, rows)) * 9;
	}

	protected abstract Component title();

	/** Compose the menu contents by calling {@link #set} on the slots. */
	protected abstract void build();

	public Inventory getInventory() {
		if (inventory == null) {
			// Created once and reused. title() is read only here, so a later title change never
			// shows. Passing this as holder is how MenuService recognises the inventory as a menu.
			inventory = Bukkit.createInventory(this, size, title());
		}
		return inventory;
	}

	/** Build and open the menu for its viewer. Safe to call repeatedly. */
	public void open() {
		Inventory target = getInventory();
		// Both maps are wiped before re-laying, so a reopen keeps no handler from the previous
		// layout.
		items.clear();
		target.clear();
		// Order matters: chrome fills with putIfAbsent and build uses put, so anything build sets
		// replaces the chrome in that slot.
		chrome();
		build();
		// Push the composed layout into the visible inventory.
		items.forEach((slot, item) -> target.setItem(slot, item.icon()));
		viewer.openInventory(target);
	}

	/**
	 * Rebuild the layout in place after the menu data changes. Unlike
	 * {@link #open()} this never calls {@code openInventory}.
	 */
	public void refresh() {
		// Before the first open there is no inventory to update in place, so this falls back to
		// open(), which does call openInventory.
		if (inventory == null) {
			open();
			return;
		}
		items.clear();
		inventory.clear();
		chrome();
		build();
		items.forEach((slot, item) -> inventory.setItem(slot, item.icon()));
		viewer.updateInventory();
	}

	/** Place or replace an item (and its optional click handler) in a slot. */
	protected void set(int slot, MenuItem item) {
		// Out-of-range slots are dropped silently, so layouts sized for bigger menus degrade
		// without error.
		if (slot < 0 || slot >= size) return;
		items.put(slot, item);
	}

	/** Convenience: set a display-only item. */
	protected void set(int slot, ItemStack icon) {
		set(slot, MenuItem.display(icon));
	}

	/** Convenience: set a clickable item. */
	protected void set(int slot, ItemStack icon, MenuItem.ClickHandler handler) {
		set(slot, MenuItem.clickable(icon, handler));
	}

	/** Fill every empty slot with a filler item. */
	protected void fill(ItemStack icon) {
		for (int i = 0; i < size; i++) {
			items.putIfAbsent(i, MenuItem.display(icon));
		}
	}

	/**
	 * Lay down the shared chrome — a quiet panel with a subtle frame. Runs before
	 * {@code build()}, so content set there replaces the chrome. Override
	 * {@link #usesChrome} to skip it.
	 */
	protected void chrome() {
		if (!usesChrome()) return;
		fill(Theme.panel());
		border(Theme.frame());
	}

	protected boolean usesChrome() {
		return true;
	}

	/**
	 * Put a close button in the last slot and, if {@code onBack} is given, a back
	 * button at the start of the bottom row. Needs at least two rows.
	 */
	protected void footer(MessageService messages, Runnable onBack) {
		// 18 is two rows. In a one-row menu the back slot (size - 9) would be slot 0, on the same
		// row as close.
		if (size() < 18) return;
		set(size() - 1, Theme.close(messages), event -> viewer.closeInventory());
		if (onBack != null) {
			set(size() - 9, Theme.back(messages), event -> onBack.run());
		}
	}

	/**
	 * Frame the whole menu: place {@code icon} on the top and bottom rows and on
	 * the left and right columns (corners included), without overwriting anything
	 * already set.
	 */
	protected void border(ItemStack icon) {
		int rows = size / 9;
		for (int slot = 0; slot < size; slot++) {
			int row = slot / 9;
			int col = slot % 9;
			// For 3 rows this covers all of rows 0 and 2 plus slots 9 and 17, leaving 10..16 free.
			if (row == 0 || row == rows - 1 || col == 0 || col == 8) {
				items.putIfAbsent(slot, MenuItem.display(icon));
			}
		}
	}

	/** Dispatch a click to the item in that slot, if any. */
	final void click(InventoryClickEvent event) {
		// Keyed by raw slot. MenuService only calls this with raw slots below size(), which are
		// the top inventory.
		MenuItem item = items.get(event.getRawSlot());
		if (item != null && item.isClickable()) {
			item.handler().handle(event);
		}
	}

	/** The live inventory this menu shows — non-null once it has been created. */
	protected Inventory inventory() {
		return inventory;
	}

	/**
	 * Whether this menu lets the player move items around (a drag-and-drop editor)
	 * rather than only consuming clicks. Editors return {@code true} and may veto
	 * single clicks in {@link #permitsClick}; everything else stays fully locked.
	 */
	public boolean allowsItemMovement() {
		return false;
	}

	/**
	 * Per-click veto for editor menus. Return {@code false} to block a specific
	 * click. Ignored for non-movement menus.
	 */
	public boolean permitsClick(InventoryClickEvent event) {
		return true;
	}

	/**
	 * Whether this menu wants to see clicks on the player's own inventory (the
	 * bottom half during an open-inventory event) — needed by editors that
	 * pick items up from the player. Defaults to {@code false}.
	 */
	public boolean handlesPlayerInventory() {
		return false;
	}

	/**
	 * Called for clicks on the player's own inventory when
	 * {@link #handlesPlayerInventory} is true. Defaults to no-op.
	 */
	public void onPlayerInventoryClick(InventoryClickEvent event, int slot) {
	}

	/** Optional close hook (e.g. to persist unsaved state). Defaults to no-op. */
	public void onClose(InventoryCloseEvent event) {
	}

	public int size() {
		return size;
	}

	public Player viewer() {
		return viewer;
	}
}

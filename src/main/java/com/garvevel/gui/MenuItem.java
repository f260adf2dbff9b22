package com.garvevel.gui;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * A single slot in a {@link Menu}: an icon plus an optional click handler.
 * Items without a handler are display-only.
 */
public record MenuItem(ItemStack icon, MenuItem.ClickHandler handler) {

	@FunctionalInterface
	public interface ClickHandler {
		void handle(InventoryClickEvent event);
	}

	public static MenuItem display(ItemStack icon) {
		// A null handler is what marks the item display-only; Menu.click checks isClickable before
		// dispatching.
		return new MenuItem(icon, null);
	}

	public static MenuItem clickable(ItemStack icon, ClickHandler handler) {
		return new MenuItem(icon, handler);
	}

	public boolean isClickable() {
		return handler != null;
	}
}

package com.garvevel.gui;

import com.garvevel.core.service.Service;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/**
 * Owns the shared inventory-menu infrastructure: it cancels clicks inside a
 * menu unless the menu allows item movement, and routes the click to the
 * {@link MenuItem} handler registered for that slot.
 */
public final class MenuService implements Service, Listener {

	private final Plugin plugin;

	public MenuService(Plugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public void start() {
		Bukkit.getPluginManager().registerEvents(this, plugin);
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onClick(InventoryClickEvent event) {
		Menu menu = menuOf(event.getInventory());
		if (menu == null) return;

		// Lock everything by default; movement editors opt in below.
		event.setCancelled(true);

		if (!(event.getWhoClicked() instanceof Player)) return;

		// Drag-and-drop editor: let the click through unless the menu vetoes it.
		if (menu.allowsItemMovement() && menu.permitsClick(event)) {
			event.setCancelled(false);
			return;
		}

		// Raw slots below size() are the menu; the player's inventory starts at size(). A negative
		// raw slot is outside the window.
		if (event.getRawSlot() >= 0 && event.getRawSlot() < menu.size()) {
			menu.click(event);
			return;
		}
		// Click on the player's own inventory (bottom half of the open-inventory view).
		// Editors that pick items up from the player opt in here.
		if (menu.handlesPlayerInventory()
				&& event.getClickedInventory() != null
				&& event.getClickedInventory().equals(event.getWhoClicked().getInventory())) {
			// getSlot is the index within the player's own inventory, not the raw view slot.
			menu.onPlayerInventoryClick(event, event.getSlot());
		}
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onDrag(InventoryDragEvent event) {
		Menu menu = menuOf(event.getInventory());
		if (menu == null) return;
		// Editor menus move items by drag — don't block them here; stay locked for others.
		if (menu.allowsItemMovement()) return;

		// Block any drag that touches the menu's top inventory.
		for (int slot : event.getRawSlots()) {
			// One menu slot in the drag is enough to cancel it; drags entirely within the player's
			// inventory pass.
			if (slot < menu.size()) {
				event.setCancelled(true);
				return;
			}
		}
	}

	/**
	 * MONITOR runs after all other listeners; the hook only observes the close.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onClose(InventoryCloseEvent event) {
		Menu menu = menuOf(event.getInventory());
		if (menu != null) {
			menu.onClose(event);
		}
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onQuit(PlayerQuitEvent event) {
		// Menus may hold unsaved state — fire the close hook
		// so it can persist before the player object is invalidated.
		Inventory open = event.getPlayer().getOpenInventory().getTopInventory();
		Menu menu = menuOf(open);
		if (menu != null) {
			// Closing here runs the hook once, through onClose; the server's own close on
			// disconnect then finds no menu open.
			event.getPlayer().closeInventory();
		}
	}

	private Menu menuOf(Inventory inventory) {
		if (inventory == null) return null;
		return inventory.getHolder() instanceof Menu menu ? menu : null;
	}

	@Override
	public void stop() {
		// Unregistering first means the closes below never reach onClose, so each menu's close hook
		// is called here, once, so it can persist its state.
		HandlerList.unregisterAll(this);
		for (Player player : Bukkit.getOnlinePlayers()) {
			Menu menu = menuOf(player.getOpenInventory().getTopInventory());
			if (menu != null) {
				menu.onClose(new InventoryCloseEvent(player.getOpenInventory()));
				player.closeInventory();
			}
		}
	}
}

// Stand-in for the Paper server API, written from the plugin's callers.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player's worn armour piece changed (after the fact; not cancellable). */
public class PlayerArmorChangeEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack newItem;

    public PlayerArmorChangeEvent(Player player, ItemStack newItem) {
        super(player);
        this.newItem = newItem;
    }

    public ItemStack getNewItem() { return newItem; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    /** The armour slots. */
    public enum SlotType {
        HEAD(EquipmentSlot.HEAD), CHEST(EquipmentSlot.CHEST), LEGS(EquipmentSlot.LEGS), FEET(EquipmentSlot.FEET);

        private final EquipmentSlot slot;

        SlotType(EquipmentSlot slot) {
            this.slot = slot;
        }

        public EquipmentSlot toEquipmentSlot() {
            return slot;
        }
    }
}

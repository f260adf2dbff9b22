// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.inventory;

/**
 * A player's inventory: slots 0-35 storage (0-8 the hotbar), 36-39 boots, leggings, chestplate,
 * helmet, 40 the off hand.
 */
public interface PlayerInventory extends Inventory {

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    /** Boots, leggings, chestplate, helmet. */
    ItemStack[] getArmorContents();

    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);
}

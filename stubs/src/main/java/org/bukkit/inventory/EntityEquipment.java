// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.inventory;

/** What a living entity wears and holds, with the chance each piece drops on death. */
public interface EntityEquipment {

    void setItem(EquipmentSlot slot, ItemStack item);

    void setDropChance(EquipmentSlot slot, float chance);
}

// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.inventory;

/** Hands and armour slots of an entity. */
public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY
}
